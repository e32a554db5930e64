// Stand-in for the Minecraft 1.21.3 and 1.21.4 servers (NMS, v1_21_R2, v1_21_R3): compile-only variant of
// net.minecraft.world.entity.player.EntityHuman, whose names clash with the shared 1.20.4 stand-in; only the members
// those versions' adapters use.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.inventory.Container;

/**
 * Both methods throw here, and the field stays null.
 */
public abstract class EntityHuman extends EntityLiving
{
    /** The open menu (1.21.3, 1.21.4). */
    public Container cd;

    /** The profile (1.21.3, 1.21.4). */
    public GameProfile gh()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Points the camera back at the player (1.21.3, 1.21.4). */
    public void x()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
