/*
 * Runs the persistence round trip against a live MariaDB database instead of files. Each test
 * drops the table and writes config.yml with the save.mysql settings before the plug-in starts. It
 * then waits until the plug-in has created the table. stored queries the database directly, so the
 * saved JSON row itself is checked. awaitLoaded waits for the plug-in's console line saying a
 * player's cosmetics finished loading, since loading and saving run in the background.
 */
package dev.lone.cosmeticscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lone.cosmeticscore.main.CosmeticsManager;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The MySQL backend against the local MariaDB that .ci/run installs and starts (database, user and password below);
 * the plug-in reaches it through its save.mysql.* settings.
 */
class MysqlPersistenceTest
{
    static final String URL = "jdbc:mariadb://localhost:3306/cosmeticscore_test";
    static final String USER = "cosmeticscore";
    static final String PASSWORD = "cosmeticscore";
    static final String TABLE = "cosmetics_test";

    CraftServer server;

    @BeforeEach
    void start() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD); Statement statement = connection.createStatement())
        {
            // Dropping the table means each test starts with no rows, and the wait below sees a
            // table the plug-in created anew.
            statement.execute("DROP TABLE IF EXISTS " + TABLE);
        }
        server = TestServer.start(dir ->
        {
            // Starts from the config.yml on the test classpath, so only the mysql keys differ from
            // it.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            config.set("save.mysql.enabled", true);
            config.set("save.mysql.url", URL);
            config.set("save.mysql.username", USER);
            config.set("save.mysql.password", PASSWORD);
            config.set("save.mysql.table", TABLE);
            File file = new File(dir, "plugins/CosmeticsCore/config.yml");
            file.getParentFile().mkdirs();
            config.save(file);
        });
        // The plug-in creates its table in the background.
        SentPackets.waitFor(server, 5000, () -> stored(null) != null);
    }

    @AfterEach
    void stop()
    {
        server.shutdown();
    }

    void awaitLoaded(CraftPlayer player) throws InterruptedException
    {
        // Copied before streaming because the console list may grow while it is scanned.
        SentPackets.waitFor(server, 5000, () -> new ArrayList<>(server.getConsoleSender().messages).stream()
                .anyMatch(m -> m.contains("Finished loading cosmetics of " + player.getName())));
    }

    /** The stored content of the player's row; with null, "" once the table exists; null when missing. */
    static String stored(UUID player)
    {
        // With a null player it looks up the table name in information_schema for the current
        // database; otherwise it selects the content of the player's row.
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement statement = connection.prepareStatement(player == null
                     ? "SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?"
                     : "SELECT content FROM " + TABLE + " WHERE uuid = ?"))
        {
            statement.setString(1, player == null ? TABLE : player.toString());
            try (ResultSet result = statement.executeQuery())
            {
                return !result.next() ? null : player == null ? "" : result.getString(1);
            }
        }
        catch (SQLException e)
        {
            // SQL failures become unchecked so the helper can be called inside the waitFor
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void cosmeticsAndColourSurviveQuitAndJoinOnlyWithWearPermission() throws Exception
    {
        // A new player has no row: the load still finishes.
        CraftPlayer steve = PersistenceTest.join(server, "Steve", "red_cap", "backpack");
        awaitLoaded(steve);
        PersistenceTest.equipCapAndBackpack(server, steve);
        server.quit(steve);

        UUID uuid = steve.getUniqueId();
        // Saving on quit happens in the background, so the row is polled for up to 5000 ms.
        SentPackets.waitFor(server, 5000, () -> stored(uuid) != null);
        JsonObject saved = JsonParser.parseString(stored(uuid)).getAsJsonObject();
        assertEquals(Set.of("red_cap", "backpack"), saved.getAsJsonObject("cosmetics").keySet());
        // The colour is stored per cosmetic, as an integer under cosmetics.<key>.color.
        assertEquals(0x00FF00, saved.getAsJsonObject("cosmetics").getAsJsonObject("red_cap").get("color").getAsInt());

        // Back without the backpack's wear permission: the cap returns with its colour, the backpack does not.
        server.getConsoleSender().messages.clear();
        steve = PersistenceTest.join(server, "Steve", "red_cap");
        awaitLoaded(steve);
        assertEquals(Set.of("red_cap"), PersistenceTest.equippedKeys(steve));
        // Equipped keys and the stored colour are read back from the holder after the load from
        // the database.
        assertEquals(0x00FF00, CosmeticsManager.instance.getCosmetic(steve).findCosmeticByName("red_cap").getColor());
    }
}
