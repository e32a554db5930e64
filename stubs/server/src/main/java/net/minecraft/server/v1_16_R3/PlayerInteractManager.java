// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a player's game mode handler).
package net.minecraft.server.v1_16_R3;

public class PlayerInteractManager
{
    public PlayerInteractManager(WorldServer world)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
