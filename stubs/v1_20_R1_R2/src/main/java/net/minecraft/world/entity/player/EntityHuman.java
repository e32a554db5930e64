// Stand-in for the Minecraft server (NMS, 1.20.2 names; v1_20_R2): compile-only variant of net.minecraft.world.entity.player.EntityHuman, whose members clash with the shared 1.20.4 stand-in; only the members those versions' adapters use.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.item.ItemStack;

public abstract class EntityHuman extends EntityLiving
{
    /** The profile (1.20.2). */
    public GameProfile fQ()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.20.2). */
    public PlayerInventory fR()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.20.2). */
    public ItemStack eS()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.20.2). */
    public ItemStack eT()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
