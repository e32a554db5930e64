// Stand-in for the Minecraft server (NMS, 1.20.4 names): the player list (CraftServer's handle), which knows the server.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedPlayerList
{
    private final MinecraftServer server;

    public DedicatedPlayerList(MinecraftServer server)
    {
        this.server = server;
    }

    /** The server. */
    public MinecraftServer b()
    {
        return server;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The server (1.17.1). */
    public MinecraftServer getServer()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
