/*
 * These tests check the plug-in's life cycle on a fresh server per test. They cover enabling and
 * disabling with no logged errors, the 30-tick wait before a joined player gets a holder, and a
 * console command reaching the cosmetics executor.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.main.CosmeticsManager;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginStartTest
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
    void enablesWithoutErrorAndDisablesCleanly()
    {
        Plugin plugin = server.getPluginManager().getPlugin("CosmeticsCore");
        assertTrue(plugin.isEnabled());
        assertTrue(server.isRunning());
        assertEquals(0, server.getErrorCount());

        // The plug-in is shut down inside the test so that its disabled state can be checked; stop
        // then calls shutdown a second time.
        server.shutdown();
        assertFalse(plugin.isEnabled());
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void joinedPlayerGetsHolderAfterJoinDelay()
    {
        CraftPlayer steve = server.join("Steve");
        // After 29 ticks the player has no holder yet, and the 30th tick creates it.
        server.tick(29);
        assertNull(CosmeticsManager.instance.getCosmetic(steve));
        server.tick(1);
        assertNotNull(CosmeticsManager.instance.getCosmetic(steve));
        assertEquals(0, server.getErrorCount());
    }

    @Test
    void consoleCommandReachesExecutor()
    {
        server.join("Steve");
        server.tick(30);
        // The assertion searches the console sender's recorded messages for the executor's reply,
        // and shows all of them if it fails.
        server.dispatchCommand(server.getConsoleSender(), "cosmetics Steve remove-all not-silent");
        assertTrue(server.getConsoleSender().messages.stream().anyMatch(m -> m.contains("Removed all cosmetics of player Steve")),
                () -> String.valueOf(server.getConsoleSender().messages));
    }
}
