// Stand-in for CraftBukkit v1_21_R1 (Minecraft 1.21.1; org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity): compile-only, for the v1_21_R1 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R1.entity;

import net.minecraft.world.entity.Entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity
{
    /**
     * Always throws; CraftBukkit returns the wrapped entity.
     */
    public Entity getHandle()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
