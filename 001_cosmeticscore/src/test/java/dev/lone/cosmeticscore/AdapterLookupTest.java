package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.nms.actor.CosmeticActor;
import dev.lone.cosmeticscore.nms.cloud.CloudCosmetic;
import dev.lone.cosmeticscore.nms.entity.FakeEntity;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.NmsPacketHandler;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.packet.PacketSender;
import dev.lone.cosmeticscore.nms.spectate.SpectatorSession;

import java.lang.reflect.Constructor;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The adapter lookups build "<package>.impl.<CraftBukkit package>" (ReflectionUtils): every holder has a class under
 * that name for every supported server version, of its base type, with the constructor its factory calls. The
 * classes are only looked up, not initialised: those versions are not started here.
 */
class AdapterLookupTest
{
    /**
     * A version left out of this list is never looked up, so a missing adapter for it goes
     * unnoticed here.
     */
    static final List<String> VERSIONS = List.of("v1_16_R3", "v1_17_R1", "v1_18_R2", "v1_19_R1", "v1_19_R2", "v1_19_R3",
            "v1_20_R1", "v1_20_R2", "v1_20_R3");

    @Test
    void everyHolderResolvesForEveryVersion() throws Exception
    {
        for (String version : VERSIONS)
        {
            // newImplementation: the package of the object handed in, a constructor taking it or none
            assertResolves(PacketManager.class, NmsPacketHandler.class, version, null);
            assertResolves(PacketHelper.class, PacketSender.class, version, null);
            // create: the package of the base type, its only declared constructor takes the factory's arguments
            assertResolves(CosmeticActor.class, CosmeticActor.class, version, new Class[]{Player.class});
            assertResolves(FakeEntity.class, FakeEntity.class, version, new Class[]{Location.class});
            assertResolves(AbstractArmorStand.class, AbstractArmorStand.class, version, new Class[]{Entity.class, Location.class, boolean.class});
            assertResolves(CloudCosmetic.class, CloudCosmetic.class, version, new Class[]{Location.class});
            assertResolves(SpectatorSession.class, SpectatorSession.class, version, new Class[0]);
        }
    }

    /** Part 002's adapters, joined under the CraftBukkit package names; the ones that exist in neither part are absent. */
    @Test
    void joinedNewerVersionsResolveWhereAnAdapterExists() throws Exception
    {
        // Each exclusion below is a version with no adapter for that holder; dropping one makes
        // Class.forName throw ClassNotFoundException and fails the test.
        for (String version : List.of("v1_20_R4", "v1_21_R1", "v1_21_R2", "v1_21_R3", "v1_21_R4", "v1_21_R5", "v1_21_R6"))
        {
            if (!List.of("v1_21_R2", "v1_21_R3").contains(version))
                assertResolves(PacketManager.class, NmsPacketHandler.class, version, null);
            if (!version.equals("v1_21_R4"))
                assertResolves(PacketHelper.class, PacketSender.class, version, null);
            assertResolves(CosmeticActor.class, CosmeticActor.class, version, new Class[]{Player.class});
            if (!List.of("v1_21_R1", "v1_21_R2", "v1_21_R6").contains(version))
                assertResolves(FakeEntity.class, FakeEntity.class, version, new Class[]{Location.class});
            assertResolves(AbstractArmorStand.class, AbstractArmorStand.class, version, new Class[]{Entity.class, Location.class, boolean.class});
            assertResolves(SpectatorSession.class, SpectatorSession.class, version, new Class[0]);
        }
    }

    static void assertResolves(Class<?> lookupOwner, Class<?> base, String version, Class<?>[] constructor) throws Exception
    {
        // For example, PacketManager with v1_20_R3 gives
        // "dev.lone.cosmeticscore.nms.mount.impl.v1_20_R3".
        String name = lookupOwner.getPackage().getName() + ".impl." + version;
        // initialize is false, so the class is loaded but its static initialisers do not run.
        Class<?> impl = Class.forName(name, false, AdapterLookupTest.class.getClassLoader());
        // A class of that name that does not extend the base type fails here.
        assertTrue(base.isAssignableFrom(impl), name + " is not a " + base.getSimpleName());
        Constructor<?>[] constructors = impl.getDeclaredConstructors();
        if (constructor == null)
        {
            // Either shape passes: a no-argument constructor, or one taking the lookup owner
            // itself.
            assertTrue(List.of(constructors).stream().anyMatch(c -> c.getParameterCount() == 0
                    || (c.getParameterCount() == 1 && c.getParameterTypes()[0] == lookupOwner)), name);
            return;
        }
        // Exactly one declared constructor is allowed, so an added overload fails here just as a
        // changed parameter list does.
        assertEquals(1, constructors.length, name);
        // Order matters: the types must match position by position, for example Entity, Location,
        // boolean.
        assertArrayEquals(constructor, constructors[0].getParameterTypes(), name);
    }
}
