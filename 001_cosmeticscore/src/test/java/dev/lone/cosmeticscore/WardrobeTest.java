/*
 * Runs the wardrobe end to end on a test server against the room described below. It covers
 * entering by command or by walking into the enter area, the camera armour stand, and the
 * player-type mannequin that takes over the worn cosmetics. It also covers the look and scroll
 * controls and the ways out: sneaking, teleporting away, dying, changing world and quitting. Most
 * tests record the size of the player's sent-packet list before acting and then inspect only later
 * packets through packets, last and mannequinOf. After each step they tick the server before
 * asserting. The static helpers are also used by WardrobeMenuTest.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.api.temporary.event.EnterWardrobeEvent;
import dev.lone.cosmeticscore.api.temporary.event.ExitWardrobeEvent;
import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.EntityCosmetics;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.PacketPlayOutCamera;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The wardrobe as the default config.yml sets it up: camera at 0.5 101.62 4.5 looking at the mannequin at 0.5 100 0.5,
 * exit at 10.5 100 0.5, enter area 5..6 100..102 -1..1.
 */
class WardrobeTest
{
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
    void wardrobeShowsCameraAndMannequinWearingTheCosmeticsAndSneakExits()
    {
        CraftPlayer steve = joinOp(server, "Steve");
        // The cap is added through the console command before entering, so the test can follow it
        // from the player to the mannequin and back.
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve add red_cap");
        List<ExitWardrobeEvent> exits = new ArrayList<>();
        // Collects every ExitWardrobeEvent so the test can check that one sneak fires exactly one
        // exit.
        server.getPluginManager().registerEvents(new Listener()
        {
            @EventHandler
            void on(ExitWardrobeEvent e)
            {
                exits.add(e);
            }
        }, server.getPluginManager().getPlugin("CosmeticsCore"));
        // Index into the player's sent-packet list; the packet lookups below read only packets
        // added after it.
        int from = steve.getHandle().c.sent.size();

        enter(server, steve);
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(steve);
        assertTrue(holder.isInWardrobe());
        // The camera: the client spectates an armour stand spawned for it.
        PacketPlayOutCamera camera = last(steve, from, PacketPlayOutCamera.class);
        assertEquals("minecraft:armor_stand", String.valueOf(spawnOf(steve, camera.cameraId).type));
        assertTrue(packets(steve, from, PacketPlayOutGameStateChange.class).stream().anyMatch(p -> p.param == 3f));
        // The mannequin: a player entity at the mannequin location, now wearing the cap the player wore.
        PacketPlayOutSpawnEntity mannequin = mannequinOf(steve, from);
        assertEquals(List.of(0.5, 100.0, 0.5), List.of(mannequin.x, mannequin.y, mannequin.z));
        // The mannequin's cosmetics are looked up by its spawned entity id: red_cap is on it and
        // no longer on the player's own holder.
        assertTrue(CosmeticsManager.instance.getCosmeticById(mannequin.entityId).hasCosmeticNamed("red_cap"));
        assertFalse(holder.hasCosmeticNamed("red_cap"));

        steve.sneak();
        // Seven ticks pass after the sneak before the exit is checked; most sneak exits in these
        // tests use the same wait.
        server.tick(7);
        assertFalse(holder.isInWardrobe());
        assertTrue(CosmeticsManager.instance.getCosmetic(steve).hasCosmeticNamed("red_cap"));
        // The last camera packet points back at the player's own entity, which returns the view to
        // the player.
        assertEquals(steve.getEntityId(), last(steve, from, PacketPlayOutCamera.class).cameraId);
        Location at = steve.getLocation();
        assertEquals(List.of(10.5, 100.0, 0.5), List.of(at.getX(), at.getY(), at.getZ()));
        assertEquals(1, exits.size());
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void hudShowsTheTitleOnEnterAndSneakStillExits() throws Exception
    {
        TestServer.config(server, "wardrobe_room.hud", true);
        CraftPlayer steve = joinOp(server, "Steve");
        int from = steve.getHandle().c.sent.size();

        enter(server, steve);
        // The title is checked only after 12 further ticks, and the camera must still be a
        // separate entity while the hud is on.
        server.tick(12);
        assertEquals("\u244a", ((IChatMutableComponent) last(steve, from, ClientboundSetTitleTextPacket.class).text).text);
        assertNotEquals(steve.getEntityId(), last(steve, from, PacketPlayOutCamera.class).cameraId);

        steve.sneak();
        server.tick(20);
        assertFalse(CosmeticsManager.instance.getCosmetic(steve).isInWardrobe());
        // Counted from before entering, so the two titles are the one checked above plus one more
        // sent between the sneak and the end of the 20 ticks.
        assertEquals(2, packets(steve, from, ClientboundSetTitleTextPacket.class).size());
        assertEquals(10.5, steve.getLocation().getX());
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void cursorFollowsLookAndScrollTurnsMannequinOrMovesCamera()
    {
        CraftPlayer steve = joinOp(server, "Steve");
        int from = steve.getHandle().c.sent.size();
        enter(server, steve);
        // Closes the tutorial window that an op's first entry opens, as WardrobeMenuTest shows.
        steve.closeInventory();
        int camera = last(steve, from, PacketPlayOutCamera.class).cameraId;
        // The cursor is the first armour stand spawned since from whose id differs from the
        // camera's.
        int cursor = packets(steve, from, PacketPlayOutSpawnEntity.class).stream()
                .filter(p -> String.valueOf(p.type).equals("minecraft:armor_stand") && p.entityId != camera).findFirst().orElseThrow().entityId;
        int mannequin = mannequinOf(steve, from).entityId;

        // Looking 10 degrees down lowers the cursor half a block, onto the mannequin.
        turn(steve, 180, 10);
        PacketPlayOutEntityTeleport moved = last(steve, from, PacketPlayOutEntityTeleport.class);
        assertEquals(cursor, moved.entityId);
        assertEquals(100.139 - 0.5, moved.y, 0.01);

        // Scrolling to a higher slot with the cursor on the mannequin turns it right by 20 degrees, its head leading by 45.
        steve.scroll(1);
        assertEquals(mannequin, last(steve, from, PacketPlayOutEntityTeleport.class).entityId);
        // angle(65) = (int)(65 × 256 / 360) = (int)46.2 = 46, the byte the head rotation packet
        // must carry.
        assertEquals(angle(20 + 45), last(steve, from, PacketPlayOutEntityHeadRotation.class).yHeadRot);
        // Jumping one more slot, from 1 to 2, adds another 20 degrees: angle(85) = (int)60.4 = 60.
        steve.scroll(2);
        assertEquals(angle(40 + 45), last(steve, from, PacketPlayOutEntityHeadRotation.class).yHeadRot);

        // Looking 60 degrees right (east) moves the cursor 3 blocks off the mannequin; scrolling down then moves the camera closer.
        turn(steve, 240, 10);
        assertEquals(0.5 + 3, last(steve, from, PacketPlayOutEntityTeleport.class).x, 0.01);
        steve.scroll(0);
        PacketPlayOutEntityTeleport cameraMoved = last(steve, from, PacketPlayOutEntityTeleport.class);
        assertEquals(camera, cameraMoved.entityId);
        // The camera started at z 4.5, so one scroll down moved it 0.5 blocks toward the mannequin
        // at z 0.5.
        assertEquals(4.0, cameraMoved.z, 0.01);
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void enterAreaEntersWithPermissionAndPushesBackWithout()
    {
        CraftPlayer alex = join(server, "Alex");
        alex.addPermission("cosmeticscore.user.wardrobe.enterarea");
        CraftPlayer bob = join(server, "Bob");
        // Both players stand at x 5.5, z 0, inside the enter area 5..6 by -1..1; only the first
        // holds the enter-area permission.
        alex.teleport(new Location(alex.getWorld(), 5.5, 100, 0));
        bob.teleport(new Location(bob.getWorld(), 5.5, 100, 0));

        SentPackets.waitFor(server, () -> CosmeticsManager.instance.getCosmetic(alex).isInWardrobe());
        // The player without the permission is moved to the exit x of 10.5 instead of entering.
        SentPackets.waitFor(server, () -> bob.getLocation().getX() == 10.5);
        assertFalse(CosmeticsManager.instance.getCosmetic(bob).isInWardrobe());
    }

    @Test
    void cancelledEnterEventKeepsThePlayerOut()
    {
        CraftPlayer steve = joinOp(server, "Steve");
        server.getPluginManager().registerEvents(new Listener()
        {
            @EventHandler
            void on(EnterWardrobeEvent e)
            {
                e.setCancelled(true);
            }
        }, server.getPluginManager().getPlugin("CosmeticsCore"));
        int from = steve.getHandle().c.sent.size();

        enter(server, steve);
        assertFalse(CosmeticsManager.instance.getCosmetic(steve).isInWardrobe());
        // No camera packet was sent, so the wardrobe set-up that follows the enter event never ran
        // once the event was cancelled.
        assertTrue(packets(steve, from, PacketPlayOutCamera.class).isEmpty());
    }

    @Test
    void teleportNearCameraStaysWhileDeathTeleportAwayWorldChangeAndQuitClose()
    {
        CraftPlayer steve = joinOp(server, "Steve");
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(steve);
        CraftWorld world = steve.getWorld();

        enter(server, steve);
        // This spot is 0.3 blocks from the camera at 0.5 101.62 4.5; a teleport this close keeps
        // the player inside.
        steve.teleport(new Location(world, 0.5, 101.62, 4.8));
        assertTrue(holder.isInWardrobe());
        steve.teleport(new Location(world, 40, 64, 40));
        assertFalse(holder.isInWardrobe());

        enter(server, steve);
        steve.die();
        assertFalse(holder.isInWardrobe());
        steve.respawn();

        enter(server, steve);
        // A new world named nether: teleporting into it leaves the wardrobe, and the player stays
        // in that world instead of being sent to the exit.
        CraftWorld nether = server.createWorld("nether");
        steve.teleport(new Location(nether, 0, 64, 0));
        assertFalse(holder.isInWardrobe());
        assertEquals(nether, steve.getWorld());

        steve.teleport(new Location(world, 0.5, 64, 0.5));
        enter(server, steve);
        // Taken after entering, so only the packets from quitting are searched; the last camera
        // packet among them must point back at the player.
        int from = steve.getHandle().c.sent.size();
        server.quit(steve);
        assertFalse(holder.isInWardrobe());
        assertEquals(steve.getEntityId(), last(steve, from, PacketPlayOutCamera.class).cameraId);
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void insideInventoryClicksAreCancelledPlayerSlotsMaskedAndActionBarDropped()
    {
        CraftPlayer steve = joinOp(server, "Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.STICK));
        enter(server, steve);
        steve.closeInventory();

        // Raw slot 36 of the player's own inventory view is hotbar slot 0; the stick staying there
        // shows the click was cancelled.
        steve.clickSlot(36);
        assertEquals(Material.STICK, steve.getInventory().getItem(0).getType());

        int from = steve.getHandle().c.sent.size();
        steve.click();
        server.tick(1);
        // The hats menu: 54 menu slots, then the player's 36 (hotbar last) shown blank.
        PacketPlayOutWindowItems items = last(steve, from, PacketPlayOutWindowItems.class);
        assertEquals(90, items.items.size());
        // Server-side view slot 81 = 54 + 27, the first hotbar slot, still holds the stick even
        // though the packet above shows it as air.
        assertEquals(Material.STICK, steve.getOpenInventory().getItem(81).getType());
        for (int i = 54; i < 90; i++)
            assertEquals(Material.AIR, CraftItemStack.asBukkitCopy(items.items.get(i)).getType());

        from = steve.getHandle().c.sent.size();
        steve.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText("hello"));
        assertTrue(packets(steve, from, ClientboundSetActionBarTextPacket.class).isEmpty());
        steve.sneak();
        server.tick(7);
        steve.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText("hello"));
        // from is not reset after the exit, so a count of one shows that the first message was
        // dropped and only the second, sent after leaving, went out.
        assertEquals(1, packets(steve, from, ClientboundSetActionBarTextPacket.class).size());
    }

    // ---- steps shared by the wardrobe tests

    /** Joins and waits the 30 ticks after which the player has a holder. */
    static CraftPlayer join(CraftServer server, String name)
    {
        CraftPlayer player = server.join(name);
        server.tick(30);
        return player;
    }

    static CraftPlayer joinOp(CraftServer server, String name)
    {
        CraftPlayer player = join(server, name);
        // Op is granted only after the 30-tick wait in join, yet before any wardrobe command the
        // tests send.
        player.setOp(true);
        return player;
    }

    /** Types /wardrobe; entering takes two ticks (the enter event, then the set-up). */
    static void enter(CraftServer server, CraftPlayer player)
    {
        player.chat("/wardrobe");
        server.tick(2);
    }

    /** Turns the head twice to the same angles: look listeners read the rotation the previous look packet gave. */
    static void turn(CraftPlayer player, float yaw, float pitch)
    {
        player.look(yaw, pitch);
        player.look(yaw, pitch);
    }

    /**
     * Lists the packets of the given type sent since index from, in send order; from must not
     * exceed the list's size or subList throws.
     */
    static <T> List<T> packets(CraftPlayer player, int from, Class<T> type)
    {
        List<Object> sent = player.getHandle().c.sent;
        // The sublist is a live view, so it is streamed into a new list while the list's monitor
        // is held; writers that lock the same list cannot change it mid-read.
        synchronized (sent)
        {
            return sent.subList(from, sent.size()).stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    static <T> T last(CraftPlayer player, int from, Class<T> type)
    {
        List<T> found = packets(player, from, type);
        // Fails the test with a message naming the packet type when none was sent since from.
        assertFalse(found.isEmpty(), "no " + type.getSimpleName());
        return found.get(found.size() - 1);
    }

    static PacketPlayOutSpawnEntity spawnOf(CraftPlayer player, int entityId)
    {
        // Searches from index 0, so a spawn sent before the caller's from still counts; throws if
        // no spawn has that id.
        return packets(player, 0, PacketPlayOutSpawnEntity.class).stream().filter(p -> p.entityId == entityId).findFirst().orElseThrow();
    }

    /** The mannequin is the one player entity spawned for the player in the wardrobe. */
    static PacketPlayOutSpawnEntity mannequinOf(CraftPlayer player, int from)
    {
        // Takes the first player-type spawn since from, so from must be recorded before the entry
        // whose mannequin is wanted.
        PacketPlayOutSpawnEntity spawn = packets(player, from, PacketPlayOutSpawnEntity.class).stream()
                .filter(p -> String.valueOf(p.type).equals("minecraft:player")).findFirst().orElse(null);
        assertNotNull(spawn, "no mannequin");
        return spawn;
    }

    static byte angle(float degrees)
    {
        // Converts degrees to the protocol's 1/256-turn byte, truncating: 65 gives 46.2 and then
        // 46, while 180 gives 128, which the byte cast wraps to -128.
        return (byte) (int) (degrees * 256f / 360f);
    }
}
