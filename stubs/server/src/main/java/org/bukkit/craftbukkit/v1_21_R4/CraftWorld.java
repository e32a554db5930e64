// Stand-in for CraftBukkit v1_21_R4 (Minecraft 1.21.5; org.bukkit.craftbukkit.v1_21_R4.CraftWorld): compile-only, for the v1_21_R4 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R4;

import net.minecraft.server.level.WorldServer;
import org.bukkit.World;

public abstract class CraftWorld implements World
{
    /**
     * Always throws; CraftBukkit returns the server world.
     */
    public WorldServer getHandle()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
