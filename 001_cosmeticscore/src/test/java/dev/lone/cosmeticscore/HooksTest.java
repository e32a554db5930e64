/*
 * Starts a server with one extra plug-in per test and checks how the cosmetics plug-in reacts to
 * it. ItemsAdder load, reload and emote events reach the plug-in, and so do Vulcan flag events.
 * Nova's WAILA state is hidden and restored around the wardrobe. ViaVersion client versions choose
 * which self model a wearer sees. Players who need a holder join through PersistenceTest.join,
 * whose extra arguments are the cosmetic keys they may wear. Teardown allows for a server that
 * never started and clears the static ItemsAdder flag.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.Via;

import dev.lone.cosmeticscore.api.temporary.CosmeticsCoreApi;
import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.EntityCosmetics;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
import dev.lone.itemsadder.api.CustomEntity;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.Events.PlayerEmoteEndEvent;
import dev.lone.itemsadder.api.Events.PlayerEmotePlayEvent;
import dev.lone.itemsadder.api.ItemsAdder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.frep.vulcan.api.check.Check;
import me.frep.vulcan.api.event.VulcanFlagEvent;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.xenondevs.nova.api.Nova;
import xyz.xenondevs.nova.api.WailaManager;

/** The hooks into other plug-ins, with their stand-ins loaded. */
class HooksTest
{
    CraftServer server;

    @AfterEach
    void stop()
    {
        // Null when the start threw, so only a server that started is shut down.
        if (server != null)
            server.shutdown();
        ItemsAdder.setItemsLoaded(false);
    }

    @Test
    void itemsAdderLoadAndReloadReloadCosmetics() throws Exception
    {
        server = TestServer.start("ItemsAdder");
        // With ItemsAdder present nothing loads until its items are loaded.
        assertEquals(0, CosmeticsCoreApi.getCosmeticsKeysCopy().size());

        // The wings model is registered before the load event, and wings must count as registered
        // once the event has fired.
        CustomEntity.register("cosmetics:wings", Map.of());
        ItemsAdder.setItemsLoaded(true);
        server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent(ItemsAdderLoadDataEvent.Cause.FIRST_LOAD));
        assertTrue(CosmeticsCoreApi.isCosmeticRegistered("wings"));

        // A reload reads new files and gives players back what they wore (saved first).
        CraftPlayer steve = PersistenceTest.join(server, "Steve", "red_cap");
        // Wearing red_cap before the reload gives it something to save and then give back.
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add red_cap");
        File dataFolder = server.getPluginManager().getPlugin("CosmeticsCore").getDataFolder();
        Files.writeString(new File(dataFolder, "cosmetics/more.yml").toPath(),
                "cosmetics:\n  top_hat:\n    type: HAT\n    display_name: Top hat\n    model:\n      normal: paper:1010\n");
        // The RELOAD cause must pick up the newly written more.yml and return Steve's red_cap.
        server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent(ItemsAdderLoadDataEvent.Cause.RELOAD));
        assertTrue(CosmeticsCoreApi.isCosmeticRegistered("top_hat"));
        assertEquals(Set.of("red_cap"), PersistenceTest.equippedKeys(steve));
    }

    @Test
    void itemsAdderEmoteTogglesCosmeticsOffAndOn() throws Exception
    {
        server = TestServer.start("ItemsAdder");
        CraftPlayer steve = PersistenceTest.join(server, "Steve");
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(steve);

        server.getPluginManager().callEvent(new PlayerEmotePlayEvent(steve));
        // Polled instead of checked at once, because the toggle may happen on a later tick than
        // callEvent.
        SentPackets.waitFor(server, holder::isCosmeticsDisabled);
        server.getPluginManager().callEvent(new PlayerEmoteEndEvent(steve));
        SentPackets.waitFor(server, () -> !holder.isCosmeticsDisabled());
    }

    @Test
    void vulcanBadPacketsVFlagIsCancelledOnlyForHolders() throws Exception
    {
        server = TestServer.start("Vulcan");
        // Only the badpackets check of type v is cancelled, and only for a player who already has
        // a holder.
        Check badPacketsV = new Check("badpackets", 'v');
        CraftPlayer steve = PersistenceTest.join(server, "Steve");
        // Alex has no holder yet (it comes 30 ticks after the join).
        CraftPlayer alex = server.join("Alex");

        assertTrue(flag(steve, badPacketsV));
        assertFalse(flag(alex, badPacketsV));
        // Same player, other type 'a': the flag stands.
        assertFalse(flag(steve, new Check("badpackets", 'a')));
    }

    /** Whether the flag was cancelled. */
    boolean flag(CraftPlayer player, Check check)
    {
        VulcanFlagEvent event = new VulcanFlagEvent(player, check);
        server.getPluginManager().callEvent(event);
        // Bukkit runs listeners inside callEvent, so the cancelled state is final when read.
        return event.isCancelled();
    }

    @Test
    void novaWailaIsHiddenInTheWardrobeAndRestoredAsItWas() throws Exception
    {
        server = TestServer.start("Nova");
        CraftPlayer steve = PersistenceTest.join(server, "Steve");
        WailaManager waila = Nova.getNova().getWailaManager();
        // WAILA is on before Steve enters, so leaving must turn it back on.
        waila.setState(steve, true);

        steve.chat("/wardrobe");
        server.tick(5);
        assertFalse(waila.getState(steve));
        // Sneaking leaves the wardrobe; the ten ticks let the exit finish before the checks.
        steve.sneak();
        server.tick(10);
        assertFalse(CosmeticsCoreApi.isInWardrobe(steve));
        assertTrue(waila.getState(steve));

        // Hidden before entering: stays hidden after leaving.
        waila.setState(steve, false);
        steve.sneak();
        steve.chat("/wardrobe");
        server.tick(5);
        steve.sneak();
        server.tick(10);
        assertFalse(CosmeticsCoreApi.isInWardrobe(steve));
        // The state from before entering is restored, and here that means off.
        assertFalse(waila.getState(steve));
    }

    @Test
    void viaVersionNewClientsSeeSelf2ItemAndQuitForgetsThem() throws Exception
    {
        // The lambda writes via.yml into the server folder before the plug-in starts, defining a
        // body item with normal, self and self_2 models.
        server = TestServer.start(dir ->
        {
            File cosmetics = new File(dir, "plugins/CosmeticsCore/cosmetics/via.yml");
            cosmetics.getParentFile().mkdirs();
            Files.writeString(cosmetics.toPath(), "cosmetics:\n  jetpack:\n    type: BODY_ITEM\n    display_name: Jetpack\n"
                    + "    model:\n      normal: paper:1002\n      self: paper:1003\n      self_2: paper:1007\n");
        }, "ViaVersion");
        CraftPlayer steve = server.join("Steve");
        CraftPlayer alex = server.join("Alex");
        // Versions are set right after joining, before the ticks and the add commands. Steve is
        // expected to see self_2 (1007) and Alex self (1003).
        Via.getAPI().setPlayerVersion(steve.getUniqueId(), 765);
        Via.getAPI().setPlayerVersion(alex.getUniqueId(), 763);
        server.tick(30);
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add jetpack");
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Alex add jetpack");

        // The wearer's own view (the rider stand's helmet): 1.20.2+ clients the self_2 model, older ones self.
        assertTrue(equipmentModels(steve).contains(1007));
        assertFalse(equipmentModels(steve).contains(1003));
        assertTrue(equipmentModels(alex).contains(1003));
        assertFalse(equipmentModels(alex).contains(1007));

        // The cache is a private static field, so it is read by reflection: it holds Steve after
        // use and drops him on quit.
        Field cache = ViaVersionHelper.class.getDeclaredField("versionCache");
        cache.setAccessible(true);
        assertTrue(((Map<?, ?>) cache.get(null)).containsKey(steve));
        server.quit(steve);
        assertFalse(((Map<?, ?>) cache.get(null)).containsKey(steve));
    }

    /** The custom model data of every item in the equipment packets the player got. */
    static Set<Integer> equipmentModels(CraftPlayer player)
    {
        // The sent list is copied before streaming so packets sent meanwhile can't disturb it.
        // Items without meta or without custom model data are skipped.
        return new ArrayList<>(player.getHandle().c.sent).stream()
                .filter(p -> p instanceof PacketPlayOutEntityEquipment)
                .flatMap(p -> ((PacketPlayOutEntityEquipment) p).d().stream())
                .map(pair -> CraftItemStack.asBukkitCopy(pair.getSecond()))
                .filter(ItemStack::hasItemMeta)
                .filter(item -> item.getItemMeta().hasCustomModelData())
                .map(item -> item.getItemMeta().getCustomModelData())
                .collect(Collectors.toSet());
    }
}
