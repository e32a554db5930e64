// Stand-in for the Minecraft server (NMS, 1.20.4 names): a server world (CraftWorld's handle), with its entity trackers.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.World;

public class WorldServer extends World
{
    private final MinecraftServer server;
    private final ChunkProviderServer chunkSource = new ChunkProviderServer(new PlayerChunkMap());

    public WorldServer(MinecraftServer server)
    {
        this.server = server;
    }

    /** The chunk source. */
    public ChunkProviderServer l()
    {
        return chunkSource;
    }

    @Override
    public ChunkProviderServer L()
    {
        return chunkSource;
    }
}
