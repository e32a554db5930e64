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

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The chunk source (1.18.2, 1.19.2, 1.19.3, 1.19.4, 1.20.1, 1.20.2). */
    public ChunkProviderServer k()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The chunk source (1.21.3, 1.21.4). */
    public ChunkProviderServer m()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The chunk source (1.21.6-1.21.8, 1.21.10). */
    public ChunkProviderServer n()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
