// Stand-in for the Minecraft 1.21.10 server (NMS, v1_21_R6): compile-only, the class that declares the synced key of
// a player's shown skin parts; only the members that version's adapters use (the 1.20.4 server here has no such class).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.DataWatcherObject;

public abstract class Avatar
{
    /** The shown skin parts (1.21.10). */
    public static DataWatcherObject<Byte> t;
}
