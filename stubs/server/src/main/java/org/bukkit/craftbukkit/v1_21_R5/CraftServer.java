// Stand-in for CraftBukkit v1_21_R5 (Minecraft 1.21.6-1.21.8; org.bukkit.craftbukkit.v1_21_R5.CraftServer): compile-only, for the v1_21_R5 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R5;

import net.minecraft.server.dedicated.DedicatedPlayerList;
import org.bukkit.Server;

public abstract class CraftServer implements Server
{
    /**
     * Always throws; CraftBukkit returns its player list.
     */
    public DedicatedPlayerList getHandle()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
