// Stand-in for the Minecraft server (NMS, 1.20.4 names): a level (the base of WorldServer).
package net.minecraft.world.level;

import net.minecraft.server.level.ChunkProviderServer;

public abstract class World
{
    /** The world's Spigot settings. */
    public final SpigotWorldConfig spigotConfig = new SpigotWorldConfig();

    /** The chunk source. */
    public abstract ChunkProviderServer L();

    /** The Spigot per-world settings the plug-in reads (tracking ranges in blocks). */
    public static class SpigotWorldConfig
    {
        public int playerTrackingRange = 48;
        public int monsterTrackingRange = 48;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The chunk source (1.17.1). */
    public ChunkProviderServer getChunkProvider()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The chunk source (1.18.2). */
    public ChunkProviderServer K()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The chunk source (1.19.2, 1.19.4). */
    public ChunkProviderServer I()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The chunk source (1.19.3, 1.20.1, 1.20.2). */
    public ChunkProviderServer J()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
