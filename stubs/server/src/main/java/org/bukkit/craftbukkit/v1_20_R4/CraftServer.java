// Stand-in for CraftBukkit v1_20_R4 (Minecraft 1.20.6; org.bukkit.craftbukkit.v1_20_R4.CraftServer): compile-only, for the v1_20_R4 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_20_R4;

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
