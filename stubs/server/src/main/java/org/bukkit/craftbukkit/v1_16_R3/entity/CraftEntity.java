// Stand-in for CraftBukkit v1_16_R3 (Minecraft 1.16.5; org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity): compile-only, for the v1_16_R3 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import net.minecraft.server.v1_16_R3.Entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity
{
    public Entity getHandle()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
