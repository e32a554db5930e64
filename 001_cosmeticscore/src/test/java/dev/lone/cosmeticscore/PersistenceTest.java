package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lone.cosmeticscore.main.CosmeticsManager;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The file backend: wardrobes/<uuid>.yml written on quit and read on join. */
class PersistenceTest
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

    /** Joins with the wear permissions of the given cosmetics; the holder (and the load) comes 30 ticks later. */
    static CraftPlayer join(CraftServer server, String name, String... wearable)
    {
        CraftPlayer player = server.join(name);
        for (String key : wearable)
            player.addPermission("cosmeticscore.user.cosmetics.wear." + key);
        // The holder and the load come within these ticks.
        server.tick(30);
        return player;
    }

    static Set<String> equippedKeys(CraftPlayer player)
    {
        return CosmeticsManager.instance.getCosmetic(player).getCosmetics().stream()
                .map(c -> c.getDefinition().key).collect(Collectors.toSet());
    }

    /** Equips red_cap (coloured 0x00FF00) and backpack as the admin command does. */
    static void equipCapAndBackpack(CraftServer server, CraftPlayer player)
    {
        server.dispatchCommand(server.getConsoleSender(), "cosmetics " + player.getName() + " add red_cap");
        server.dispatchCommand(server.getConsoleSender(), "cosmetics " + player.getName() + " add backpack");
        // Set on the equipped cosmetic itself; 0x00FF00 is the int 65280.
        CosmeticsManager.instance.getCosmetic(player).findCosmeticByName("red_cap").setColor(0x00FF00);
        // Both adds must have taken effect before anything is saved.
        assertEquals(Set.of("red_cap", "backpack"), equippedKeys(player));
    }

    @Test
    void cosmeticsAndColourSurviveQuitAndJoinOnlyWithWearPermission()
    {
        CraftPlayer steve = join(server, "Steve", "red_cap", "backpack");
        equipCapAndBackpack(server, steve);
        // The file is written on quit and read at once below, with no wait.
        server.quit(steve);

        // One file per player, named by UUID.
        File file = new File(server.getPluginManager().getPlugin("CosmeticsCore").getDataFolder(), "wardrobes/" + steve.getUniqueId() + ".yml");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        assertEquals(Set.of("red_cap", "backpack"), saved.getConfigurationSection("cosmetics").getKeys(false));
        // The colour is saved as a plain int.
        assertEquals(0x00FF00, saved.getInt("cosmetics.red_cap.color"));

        // Back without the backpack's wear permission: the cap returns with its colour, the backpack does not.
        steve = join(server, "Steve", "red_cap");
        assertEquals(Set.of("red_cap"), equippedKeys(steve));
        assertEquals(0x00FF00, CosmeticsManager.instance.getCosmetic(steve).findCosmeticByName("red_cap").getColor());
    }
}
