// Stand-in for CraftBukkit v1_21_R4 (Minecraft 1.21.5; org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer): compile-only, for the v1_21_R4 adapters;
// only the members they call. The running server is v1_20_R3.
package org.bukkit.craftbukkit.v1_21_R4.entity;

import net.minecraft.server.level.EntityPlayer;
import org.bukkit.entity.Player;

public abstract class CraftPlayer extends CraftLivingEntity implements Player
{
    /**
     * Always throws; CraftBukkit returns the wrapped player.
     */
    @Override
    public EntityPlayer getHandle()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
