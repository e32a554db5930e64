// Stand-in for the Minecraft server (NMS, 1.20.4 names): a world's chunk source, which holds the entity tracking map.
package net.minecraft.server.level;

public class ChunkProviderServer
{
    /** The tracking map. */
    public final PlayerChunkMap a;

    public ChunkProviderServer(PlayerChunkMap chunkMap)
    {
        this.a = chunkMap;
    }
}
