package dev.lone.cosmeticscore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
        Files.createDirectories(Path.of("target"));
        File dir = Files.createTempDirectory(Path.of("target"), "server-").toFile();
        CraftServer server = new CraftServer(dir);
        for (String name : standIns)
            server.loadStandIn(name);
        server.loadPlugin(TestServer.class.getClassLoader());
        return server;
    }
}
