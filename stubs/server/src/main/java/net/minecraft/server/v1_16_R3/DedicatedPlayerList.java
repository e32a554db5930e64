// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the server's player list (CraftServer's handle)).
package net.minecraft.server.v1_16_R3;

public class DedicatedPlayerList
{
    public MinecraftServer getServer()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
