/*
 * Drives CosmeticsCoreApi and CosmeticAccessor against a fresh test server per test. The first
 * test registers, equips, colours and unequips a cosmetic, then opens the wardrobe through its
 * command. The second checks the exception messages a CosmeticException carries when the player's
 * holder entity is missing or gone, and when a colour is set on a cosmetic that is not equipped.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.api.temporary.CosmeticAccessor;
import dev.lone.cosmeticscore.api.temporary.CosmeticsCoreApi;
import dev.lone.cosmeticscore.api.temporary.exceptions.CosmeticException;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CosmeticsCoreApi and CosmeticAccessor as another plug-in calls them. */
class ApiTest
{
    /**
     * Started anew before each test and shut down after it, so players and equipped cosmetics
     * never carry over between tests.
     */
    CraftServer server;

    @BeforeEach
    void start() throws Exception
    {
        server = TestServer.start();
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    @Test
    void equipColourAndUnequipThroughTheApi()
    {
        // The equip below succeeds, so the holder entity must already exist for a player joined
        // this way.
        CraftPlayer steve = PersistenceTest.join(server, "Steve");
        // wings and balloon need ItemsAdder, which is absent: not registered.
        assertEquals(Set.of("red_cap", "backpack"), Set.copyOf(CosmeticsCoreApi.getCosmeticsKeysCopy()));
        assertTrue(CosmeticsCoreApi.isCosmeticRegistered("red_cap"));
        assertFalse(CosmeticsCoreApi.isCosmeticRegistered("wings"));

        CosmeticAccessor cap = CosmeticsCoreApi.newCosmeticAccessor("red_cap", steve);
        assertEquals("Red cap", cap.getDisplayName());
        assertTrue(cap.isDyeable());
        assertEquals(Material.LEATHER_HELMET, cap.getGuiModelItem().getType());
        cap.equip();
        // The colour can only be set once the cosmetic is equipped; on an unequipped one setColor
        // throws "Cosmetic is not equipped!".
        cap.setColor(0x123456);
        assertEquals(List.of("red_cap"), CosmeticsCoreApi.getEquippedCosmeticsKeys(steve));
        // The accessor read back from the equipped list must report the colour set through cap.
        CosmeticAccessor equipped = (CosmeticAccessor) CosmeticsCoreApi.getEquippedCosmeticsAccessors(steve).get(0);
        assertEquals(0x123456, equipped.getColor());
        cap.unequip();
        assertEquals(List.of(), CosmeticsCoreApi.getEquippedCosmeticsKeys(steve));
        assertFalse(cap.isEquipped());

        assertFalse(CosmeticsCoreApi.isInWardrobe(steve));
        steve.chat("/wardrobe");
        // The wardrobe is only entered after a server tick, so isInWardrobe is checked after
        // tick(1).
        server.tick(1);
        assertTrue(CosmeticsCoreApi.isInWardrobe(steve));
    }

    @Test
    void refusesPlayerWithoutHolderGoneHolderAndUnequippedColour()
    {
        // The holder comes 30 ticks after the join.
        CraftPlayer alex = server.join("Alex");
        assertFalse(CosmeticsCoreApi.isInWardrobe(alex));
        assertEquals(List.of(), CosmeticsCoreApi.getEquippedCosmeticsKeys(alex));
        CosmeticAccessor cap = CosmeticsCoreApi.newCosmeticAccessor("red_cap", alex);
        assertEquals("Holder entity is not initialized!", assertThrows(CosmeticException.class, cap::equip).getMessage());
        assertEquals("Cosmetic is not equipped!", assertThrows(CosmeticException.class, () -> cap.setColor(1)).getMessage());

        // Once the holder has arrived after 30 ticks, quitting invalidates it, so equip and
        // unequip now fail with "not valid" rather than "not initialized".
        server.tick(30);
        server.quit(alex);
        assertEquals("Holder entity is not valid!", assertThrows(CosmeticException.class, cap::equip).getMessage());
        assertEquals("Holder entity is not valid!", assertThrows(CosmeticException.class, cap::unequip).getMessage());
    }
}
