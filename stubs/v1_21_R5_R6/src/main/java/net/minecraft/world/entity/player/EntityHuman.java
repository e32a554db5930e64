// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.world.entity.player.EntityHuman, whose names clash with the shared 1.20.4 stand-in; only the members
// those versions' adapters use.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.inventory.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Both menu fields stay null and every method throws here, unlike the server's live player state.
 */
public abstract class EntityHuman extends EntityLiving
{
    /** The open menu (1.21.6-1.21.8). */
    public Container cn;

    /** The open menu (1.21.10). */
    public Container cl;

    /** The profile (1.21.6-1.21.8). */
    public GameProfile gr()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.21.6-1.21.8). */
    public PlayerInventory gs()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.21.6-1.21.8). */
    public ItemStack fh()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.21.6-1.21.8). */
    public ItemStack fi()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.21.10). */
    public GameProfile gz()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.21.10). */
    public PlayerInventory gB()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.21.10). */
    public ItemStack fq()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.21.10). */
    public ItemStack fr()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
