// Stand-in for the Minecraft 1.20.1 and 1.20.2 servers (NMS, v1_20_R1, v1_20_R2): compile-only variant of
// net.minecraft.world.entity.player.EntityHuman, whose names clash with the shared 1.20.4 stand-in; only the members
// those versions' adapters use.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.inventory.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Each method here throws and each field stays null, unlike in the running server.
 */
public abstract class EntityHuman extends EntityLiving
{
    /** The open menu (1.20.1). */
    public Container bR;

    /** The open menu (1.20.2). */
    public Container bS;

    /** The profile (1.20.1). */
    public GameProfile fM()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.20.1). */
    public PlayerInventory fN()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.20.1). */
    public ItemStack eO()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.20.1). */
    public ItemStack eP()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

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
