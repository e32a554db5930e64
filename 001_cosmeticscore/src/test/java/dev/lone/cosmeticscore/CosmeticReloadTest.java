/*
 * Checks that the cosmetics reload command reads files from nested folders, orders the keys, and
 * skips an entry that fails to load while logging it. A handler on the root JDK logger collects
 * every message into a list. It is attached just before the reload and removed after the test,
 * before the server stops.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lone.cosmeticscore.main.CosmeticsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /cosmeticsconfig cosmetics reload. */
class CosmeticReloadTest
{
    CraftServer server;
    /**
     * Synchronized because log records can be published from threads other than the test thread.
     */
    final List<String> logged = Collections.synchronizedList(new ArrayList<>());
    final Handler handler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            logged.add(record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    @AfterEach
    void stop()
    {
        Logger.getLogger("").removeHandler(handler);
        server.shutdown();
    }

    @Test
    void reloadReadsEveryFileSortedThenOrderedAndSkipsABrokenEntry() throws Exception
    {
        server = TestServer.start();
        File extra = new File(server.getPluginManager().getPlugin("CosmeticsCore").getDataFolder(), "cosmetics/more/extra.yml");
        // The file lies in a subfolder of cosmetics, so the reload must walk subfolders as well.
        extra.getParentFile().mkdirs();
        Files.writeString(extra.toPath(), """
                cosmetics:
                  m_hat: {type: HAT, model: {normal: leather_helmet:2001}}
                  broken: {type: HAT}
                  b_hat: {type: HAT, model: {normal: leather_helmet:2002}}
                  z_hat: {type: HAT, model: {normal: leather_helmet:2003}}
                wardrobe:
                  cosmetics_order: [z_hat]
                """);
        Logger.getLogger("").addHandler(handler);

        server.dispatchCommand(server.getConsoleSender(), "cosmeticsconfig cosmetics reload");

        List<String> keys = new ArrayList<>(CosmeticsManager.instance.cosmeticDefinitions.keySet());
        // Compared as sets first so a wrong order still shows which keys loaded; broken has no
        // model and must be absent.
        assertEquals(Set.of("red_cap", "backpack", "z_hat", "b_hat", "m_hat"), Set.copyOf(keys), keys::toString);
        // Listed keys first, in the files' cosmetics_order; the rest sorted.
        assertTrue(keys.indexOf("red_cap") < keys.indexOf("backpack"), keys::toString);
        // Positions 3 and 4 hold the unlisted new keys sorted by name: m_hat was written first,
        // yet b_hat comes first.
        assertEquals(List.of("b_hat", "m_hat"), keys.subList(3, 5));
        assertTrue(logged.stream().anyMatch(m -> m.contains("Failed to load cosmetic broken")), logged::toString);
        // The success line goes to the console, while the broken entry only reaches the log.
        assertTrue(server.getConsoleSender().messages.contains("[CosmeticsCore] Reloaded cosmetics."));
    }
}
