/*
 * Drives the wardrobe settings command and checks both what it writes to the plug-in's config.yml
 * and what the next wardrobe visit does with it. Each test starts its own server, marks the packet
 * log with the current count of sent packets, and reads only the packets sent after that mark. The
 * tests cover setting locations from where the player stands and picking the door area with two
 * block clicks that show debug markers. They also cover a console reload picking up a file edited
 * on disk.
 */
package dev.lone.cosmeticscore;

import static dev.lone.cosmeticscore.WardrobeTest.enter;
import static dev.lone.cosmeticscore.WardrobeTest.joinOp;
import static dev.lone.cosmeticscore.WardrobeTest.last;
import static dev.lone.cosmeticscore.WardrobeTest.mannequinOf;
import static dev.lone.cosmeticscore.WardrobeTest.packets;
import static dev.lone.cosmeticscore.WardrobeTest.spawnOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.GameTestAddMarkerDebugPayload;
import net.minecraft.network.protocol.common.custom.GameTestClearMarkersDebugPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.PacketPlayOutCamera;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigCommandTest
{
    CraftServer server;
    File configFile;

    @BeforeEach
    void start() throws Exception
    {
        server = TestServer.start();
        // The same file the command writes to and the reload reads, so tests can check writes and
        // make edits directly.
        configFile = new File(server.getPluginManager().getPlugin("CosmeticsCore").getDataFolder(), "config.yml");
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    @Test
    void setLocationsWriteConfigAndTheNextWardrobeUsesThem()
    {
        // Not an op: the enter area below would take an op into the wardrobe.
        CraftPlayer steve = WardrobeTest.join(server, "Steve");
        // Each set command takes the player's current position and facing, so every teleport must
        // come before its command.
        steve.teleport(new Location(steve.getWorld(), 20.5, 70, 30.5, 90, 0));
        steve.chat("/cosmeticsconfig config set camera-location");
        steve.teleport(new Location(steve.getWorld(), 17.5, 70, 30.5, 270, 0));
        steve.chat("/cosmeticsconfig config set mannequin-location");
        steve.teleport(new Location(steve.getWorld(), 30.5, 70, 30.5));
        steve.chat("/cosmeticsconfig config set exit-location");
        // An exit inside the enter area is refused.
        steve.teleport(new Location(steve.getWorld(), 5.5, 100, 0));
        steve.chat("/cosmeticsconfig config set exit-location");
        assertTrue(steve.messages.get(steve.messages.size() - 1).contains("Exit location too near the door area"));

        YamlConfiguration written = YamlConfiguration.loadConfiguration(configFile);
        assertEquals(List.of(20.5, 30.5, 90.0), List.of(written.getDouble("wardrobe_room.camera.location.x"),
                written.getDouble("wardrobe_room.camera.location.z"), written.getDouble("wardrobe_room.camera.location.yaw")));
        // The camera height is the feet height plus 1.62 (70 + 1.62 = 71.62), compared with a
        // tolerance because the sum is a double.
        assertEquals(71.62, written.getDouble("wardrobe_room.camera.location.y"), 1e-9);
        assertEquals(17.5, written.getDouble("wardrobe_room.mannequin.location.x"));
        assertEquals(30.5, written.getDouble("wardrobe_room.teleport_area.exit_location.x"));

        // Index into the player's sent-packet list; the helpers below only search packets sent
        // after it.
        int from = steve.getHandle().c.sent.size();
        enter(server, steve);
        // The camera entity is found through the id in the last camera packet, then its spawn
        // packet gives the position.
        PacketPlayOutSpawnEntity camera = spawnOf(steve, last(steve, from, PacketPlayOutCamera.class).cameraId);
        assertEquals(List.of(20.5, 30.5), List.of(camera.x, camera.z));
        PacketPlayOutSpawnEntity mannequin = mannequinOf(steve, from);
        // The mannequin keeps the feet height 70.0 with no eye offset, unlike the camera.
        assertEquals(List.of(17.5, 70.0, 30.5), List.of(mannequin.x, mannequin.y, mannequin.z));
        steve.sneak();
        // Sneaking leaves the wardrobe; after 7 ticks the player stands at the exit location set
        // above.
        server.tick(7);
        assertEquals(30.5, steve.getLocation().getX());
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void doorAreaTakesTwoBlockClicksWithMarkersAndRefusesOneOverTheCurrentArea()
    {
        CraftPlayer steve = joinOp(server, "Steve");
        int from = steve.getHandle().c.sent.size();
        steve.chat("/cosmeticsconfig config set door-area-locations");
        // The first click is one corner and the second is the other; each click shows a labelled
        // marker, "LOC 1" then "LOC 2".
        steve.click(20, 64, 20);
        steve.click(22, 66, 21);
        assertTrue(steve.messages.get(steve.messages.size() - 1).contains("Area set correctly!"));
        assertEquals(List.of("LOC 1", "LOC 2"), packets(steve, from, ClientboundCustomPayloadPacket.class).stream()
                .map(p -> ((GameTestAddMarkerDebugPayload) p.payload).text()).toList());
        // After 40 ticks the markers are cleared, so the last custom payload is a clear-markers
        // payload.
        server.tick(40);
        assertTrue(last(steve, from, ClientboundCustomPayloadPacket.class).payload instanceof GameTestClearMarkersDebugPayload);

        YamlConfiguration written = YamlConfiguration.loadConfiguration(configFile);
        // The clicked block coordinates are stored as doubles under pos1 and pos2.
        assertEquals(List.of(20.0, 64.0, 20.0, 22.0, 66.0, 21.0), List.of("pos1.x", "pos1.y", "pos1.z", "pos2.x", "pos2.y", "pos2.z").stream()
                .map(k -> written.getDouble("wardrobe_room.teleport_area.enter." + k)).toList());
        // Walking into the new area pushes a player without the permission back to the exit location.
        CraftPlayer bob = WardrobeTest.join(server, "Bob");
        // The point (21.5, 65, 20.5) lies inside the box from (20, 64, 20) to (22, 66, 21); 10.5
        // is the exit x in the server's starting config.
        bob.teleport(new Location(bob.getWorld(), 21.5, 65, 20.5));
        SentPackets.waitFor(server, () -> bob.getLocation().getX() == 10.5);

        // A new area over the current one's corner is refused, and config.yml keeps the current area.
        steve.chat("/cosmeticsconfig config set door-area-locations");
        steve.click(19, 64, 19);
        steve.click(25, 66, 25);
        assertTrue(steve.messages.get(steve.messages.size() - 1).contains("too near the door area"));
        // A refused area leaves the earlier second corner, x 22, in the file.
        assertEquals(22.0, YamlConfiguration.loadConfiguration(configFile).getDouble("wardrobe_room.teleport_area.enter.pos2.x"));
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void configReloadAppliesAnEditedFile() throws Exception
    {
        CraftPlayer steve = joinOp(server, "Steve");
        YamlConfiguration edited = YamlConfiguration.loadConfiguration(configFile);
        // The edit is made on disk, so it only takes effect through the reload below.
        edited.set("wardrobe_room.mannequin.location.x", 3.5);
        edited.set("wardrobe_room.hide_action_bar", false);
        edited.save(configFile);

        server.dispatchCommand(server.getConsoleSender(), "cosmeticsconfig config reload");
        int from = steve.getHandle().c.sent.size();
        enter(server, steve);
        assertEquals(3.5, mannequinOf(steve, from).x);
        steve.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText("hello"));
        // With hide_action_bar off, an action bar sent during the wardrobe visit still reaches the
        // player.
        assertFalse(packets(steve, from, ClientboundSetActionBarTextPacket.class).isEmpty());
    }
}
