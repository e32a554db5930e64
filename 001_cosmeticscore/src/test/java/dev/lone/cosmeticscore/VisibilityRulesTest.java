/*
 * Each test joins Alex and Steve, waits out the 30-tick join delay, equips cosmetics through the
 * console command, then changes one condition and watches what Alex receives. The conditions are
 * game mode, death, vanish metadata, damage, world, swimming and distance. A hat's visibility is
 * read from the head slot of the last equipment packet about the wearer, and a body cosmetic's
 * from the last spawn or destroy packet about its stand. Because the loops run on their own
 * threads, waitFor ticks and sleeps, while awaitLoop only sleeps. settle gives the loops about 300
 * ms before a check that something has not changed.
 */
package dev.lone.cosmeticscore;

import static dev.lone.cosmeticscore.SentPackets.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the manager's loops apply to a wearer's cosmetics, as another player (Alex) sees them. */
class VisibilityRulesTest
{
    CraftServer server;
    CraftPlayer alex;
    CraftPlayer steve;

    @BeforeEach
    void start() throws Exception
    {
        server = TestServer.start();
        alex = server.join("Alex");
        steve = server.join("Steve");
        // Thirty ticks is the join delay before both players have holders.
        server.tick(30);
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    @Test
    void spectatorsAndDeadPlayersShowNoCosmeticsUntilBack()
    {
        wear(steve, "red_cap");
        server.dispatchCommand(server.getConsoleSender(), "gamemode spectator Steve");
        waitFor(() -> head(alex, steve) == Material.AIR);
        // settle lets the loops run again, and the hat must still be hidden while Steve is a
        // spectator.
        settle();
        assertEquals(Material.AIR, head(alex, steve));
        server.dispatchCommand(server.getConsoleSender(), "gamemode survival Steve");
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);

        // Death hides the hat, and respawning shows it again.
        steve.die();
        waitFor(() -> head(alex, steve) == Material.AIR);
        steve.respawn();
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);
    }

    @Test
    void vanishMetadataHidesCosmeticsOnlyWithVanishSupport() throws IOException
    {
        wear(steve, "red_cap");
        // The "vanished" metadata value is owned by a loaded plug-in named Vanish.
        Plugin vanish = server.loadStandIn("Vanish");
        steve.setMetadata("vanished", new FixedMetadataValue(vanish, true));
        waitFor(() -> head(alex, steve) == Material.AIR);
        steve.setMetadata("vanished", new FixedMetadataValue(vanish, false));
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);

        // With vanish_support turned off the same metadata no longer hides the hat, which settle
        // gives the loops time to show.
        TestServer.config(server, "vanish_support", false);
        steve.setMetadata("vanished", new FixedMetadataValue(vanish, true));
        settle();
        assertEquals(Material.LEATHER_HELMET, head(alex, steve));
    }

    @Test
    void aHitHidesCosmeticsOfWhomTheModeMarksForTheDamageWindow() throws IOException
    {
        // A 500 ms damage window lets the hat return well within waitFor's 3 s limit.
        TestServer.config(server, "hide_after_damage.millis", 500);
        wear(steve, "red_cap");
        wear(alex, "red_cap");
        settle();

        // Default mode: only the attacking player, and only for hits on players.
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(steve, alex));
        // After Steve hits Alex, Steve's hat is hidden from Alex while Alex's own hat stays
        // visible to Steve.
        waitFor(() -> head(alex, steve) == Material.AIR);
        assertEquals(Material.LEATHER_HELMET, head(steve, alex));
        // A mob's hit marks nobody in this mode, so Steve's hat returns once his 500 ms window has
        // passed.
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(mob(), alex));
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);
        assertEquals(Material.LEATHER_HELMET, head(steve, alex));

        TestServer.config(server, "hide_after_damage.mode", "each_player");
        // In each_player mode a player hit by a mob is marked too, so Alex's hat is hidden from
        // Steve.
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(mob(), alex));
        waitFor(() -> head(steve, alex) == Material.AIR);
    }

    @Test
    void aDisabledWorldShowsNoCosmetics() throws IOException
    {
        // Only the world named "nether" is listed as disabled.
        TestServer.config(server, "disabled_worlds", List.of("nether"));
        CraftWorld nether = server.createWorld("nether");
        wear(steve, "red_cap");

        alex.teleport(new Location(nether, 0.5, 64, 0.5));
        steve.teleport(new Location(nether, 0.5, 64, 0.5));
        // Thirty ticks let the teleports finish, and settle lets the loops run before the check.
        server.tick(30);
        settle();
        assertEquals(Material.AIR, head(alex, steve));

        // Back in the main world, the hat must reappear to Alex.
        alex.teleport(new Location(server.getWorld("world"), 0.5, 64, 0.5));
        steve.teleport(new Location(server.getWorld("world"), 0.5, 64, 0.5));
        waitFor(() -> head(alex, steve) == Material.LEATHER_HELMET);
    }

    @Test
    void swimmingHidesOnlyBodyCosmetics()
    {
        wear(steve, "red_cap");
        int stand = wearBody(steve, "backpack");

        // Swimming removes the backpack's stand for Alex, while the hat stays on Steve's head.
        steve.setSwimming(true);
        waitFor(() -> !shown(alex, stand));
        assertEquals(Material.LEATHER_HELMET, head(alex, steve));
        steve.setSwimming(false);
        waitFor(() -> shown(alex, stand));
    }

    @Test
    void bodyCosmeticsBeyondTheTrackingRangeAreHiddenFromThatViewerOnly()
    {
        // Carl stays at spawn and serves as the viewer who must keep seeing the stand.
        CraftPlayer carl = server.join("Carl");
        int stand = wearBody(steve, "backpack");

        // No ticks here: the 800 ms loop hides and shows on its own thread (the teleport's own handling waits for ticks).
        alex.teleport(new Location(alex.getWorld(), 100.5, 64, 0.5));
        awaitLoop(() -> !shown(alex, stand));
        assertTrue(shown(carl, stand));
        // At x = 10.5 Alex is close again, and the stand must be spawned for him once more.
        alex.teleport(new Location(alex.getWorld(), 10.5, 64, 0.5));
        awaitLoop(() -> shown(alex, stand));
    }

    void wear(CraftPlayer player, String key)
    {
        server.dispatchCommand(server.getConsoleSender(), "cosmetics " + player.getName() + " add " + key);
    }

    /** Puts on a body cosmetic; the id of the stand the other players were sent. */
    int wearBody(CraftPlayer player, String key)
    {
        // Alex's spawn packets are counted before equipping, so the stand's packet is the first
        // new one, found at index before.
        int before = SentPackets.of(alex, PacketPlayOutSpawnEntity.class).size();
        wear(player, key);
        waitFor(() -> SentPackets.of(alex, PacketPlayOutSpawnEntity.class).size() > before);
        settle();
        // The stand is taken from Alex's packets, so it is the entity id that the other players
        // were sent.
        return SentPackets.of(alex, PacketPlayOutSpawnEntity.class).get(before).entityId;
    }

    static Material head(CraftPlayer viewer, CraftPlayer of)
    {
        ItemStack head = SentPackets.lastHead(viewer, of.getEntityId());
        // The result is null when no equipment packet about the wearer has arrived, and AIR when
        // the head slot was sent empty.
        return head == null ? null : head.getType();
    }

    /** Whether the last spawn or destroy packet the viewer got about the entity spawned it. */
    static boolean shown(CraftPlayer viewer, int entityId)
    {
        boolean shown = false;
        // The sent list is copied because loop threads may still add to it, and a later packet
        // overrides an earlier one, so a destroy after a spawn reads as hidden.
        for (Object p : new ArrayList<>(viewer.getHandle().c.sent))
        {
            if (p instanceof PacketPlayOutSpawnEntity spawn && spawn.entityId == entityId)
                shown = true;
            else if (p instanceof PacketPlayOutEntityDestroy destroy && destroy.entityIds.contains(entityId))
                shown = false;
        }
        return shown;
    }

    org.bukkit.entity.Entity mob()
    {
        // A new armor stand serves as a damager that is not a player.
        return new EntityArmorStand(alex.getWorld().getHandle(), 0.5, 64, 0.5).getBukkitEntity();
    }

    void waitFor(BooleanSupplier condition)
    {
        SentPackets.waitFor(server, condition);
    }

    static void awaitLoop(BooleanSupplier condition)
    {
        // This polls every 20 ms for up to 3 s without ticking, so only the plug-in's own threads
        // can make the condition true.
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean(); sleep(20))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    /** Lets the loops run a few times and the server run what they scheduled. */
    void settle()
    {
        // 300 ms lets the loops run several times, and two ticks let the server carry out what
        // they scheduled.
        sleep(300);
        server.tick(2);
    }
}
