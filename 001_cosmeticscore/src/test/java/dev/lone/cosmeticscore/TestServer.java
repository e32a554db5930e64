package dev.lone.cosmeticscore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;

/**
 * Starts the stand-in server in a fresh folder under target/ and enables the plug-in from the test class path.
 */
final class TestServer
{
    private TestServer()
    {
    }

    /** The named stand-in plug-ins (e.g. "ItemsAdder") are loaded before the plug-in. */
    static CraftServer start(String... standIns) throws IOException
    {
        return start(dir -> { }, standIns);
    }

    /** Writes into the new server folder before anything starts (e.g. plugins/CosmeticsCore/config.yml). */
    interface Setup
    {
        void prepare(File serverDir) throws IOException;
    }

    /** As start(standIns), with files written by setup first. */
    static CraftServer start(Setup setup, String... standIns) throws IOException
    {
        Files.createDirectories(Path.of("target"));
        // A new temporary folder per start, so config and saved data from an earlier test are
        // never read.
        File dir = Files.createTempDirectory(Path.of("target"), "server-").toFile();
        // Cleared before the server is built, so the plug-in's enable starts from empty static
        // state as on a host.
        clearOncePerLoadState();
        // Setup writes before construction, so the plug-in finds those files on its first load.
        setup.prepare(dir);
        CraftServer server = new CraftServer(dir);
        // The named plug-ins are loaded before the plug-in, so its hooks can find them when it
        // enables.
        for (String name : standIns)
            server.loadStandIn(name);
        server.loadPlugin(TestServer.class.getClassLoader());
        return server;
    }

    /** Edits config.yml as an admin would and reloads it. */
    static void config(CraftServer server, String key, Object value) throws IOException
    {
        // Loaded from the file rather than built anew, so every other key keeps its value.
        File file = new File(server.getPluginManager().getPlugin("CosmeticsCore").getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(key, value);
        yaml.save(file);
        // The edit takes effect through the reload command, run as the console.
        server.dispatchCommand(server.getConsoleSender(), "cosmeticsconfig config reload");
    }

    /**
     * A host loads each plug-in in a fresh class loader, so what the plug-in keeps once per load starts empty; the
     * tests share one class loader, so that state is cleared before each start (config file of the first server,
     * chosen persistence backend, ItemsAdder and ModelEngine listeners, Nova and PlaceholderAPI hook flags,
     * damage tracker).
     */
    private static void clearOncePerLoadState()
    {
        // Each pair is a class name and a static field; renaming either makes every start throw
        // IllegalStateException.
        String[][] fields = {{"dev.lone.cosmeticscore.Settings", "config"}, {"dev.lone.cosmeticscore.main.CosmeticsPersistence", "instance"},
                {"dev.lone.cosmeticscore.main.ItemsAdderListener", "instance"}, {"dev.lone.cosmeticscore.main.PluginHooks", "novaHooked"},
                {"dev.lone.cosmeticscore.ModelEngineListener", "instance"}, {"dev.lone.cosmeticscore.main.PluginHooks", "placeholderApiHooked"},
                {"dev.lone.cosmeticscore.main.DamageTimeTracker", "instance"}};
        try
        {
            for (String[] f : fields)
            {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                // Only boolean and reference fields are listed: primitive booleans get false,
                // everything else gets null.
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
