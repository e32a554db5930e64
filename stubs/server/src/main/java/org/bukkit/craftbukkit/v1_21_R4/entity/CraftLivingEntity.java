// Stand-in for CraftBukkit v1_21_R4 (Minecraft 1.21.5; org.bukkit.craftbukkit.v1_21_R4.entity.CraftLivingEntity): compile-only, for the v1_21_R4 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R4.entity;

import net.minecraft.world.entity.EntityLiving;
import org.bukkit.entity.LivingEntity;

public abstract class CraftLivingEntity extends CraftEntity implements LivingEntity
{
    /**
     * Always throws; CraftBukkit returns the wrapped living entity.
     */
    @Override
    public EntityLiving getHandle()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
