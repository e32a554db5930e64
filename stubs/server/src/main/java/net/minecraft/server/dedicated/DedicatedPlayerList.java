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
}
