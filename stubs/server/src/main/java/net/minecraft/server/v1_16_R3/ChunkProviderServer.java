// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a world's chunk source).
package net.minecraft.server.v1_16_R3;

public class ChunkProviderServer
{
    public PlayerChunkMap playerChunkMap;
}
