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
}
