// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a level).
package net.minecraft.server.v1_16_R3;

public abstract class World
{
    /** Left unset here. */
    public SpigotWorldConfig spigotConfig;

    public ChunkProviderServer getChunkProvider()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The Spigot per-world settings the adapters read. */
    public static class SpigotWorldConfig
    {
        public int playerTrackingRange;
        public int monsterTrackingRange;
    }
}
