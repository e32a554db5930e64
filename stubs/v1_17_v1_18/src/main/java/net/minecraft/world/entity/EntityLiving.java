// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only variant of
// net.minecraft.world.entity.EntityLiving, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.item.ItemStack;

/**
 * As in Entity, every method throws UnsupportedOperationException instead of doing the server's
 * work.
 */
public abstract class EntityLiving extends Entity
{
    /** The body yaw (1.17.1, 1.18.2). */
    public float aX;

    /** The body yaw of the previous tick (1.17.1, 1.18.2). */
    public float aY;

    /** The head yaw (1.17.1, 1.18.2). */
    public float aZ;

    /** The head yaw of the previous tick (1.17.1, 1.18.2). */
    public float ba;

    /** The attribute instance (1.17.1). */
    public AttributeModifiable getAttributeInstance(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.17.1). */
    public AttributeMapBase getAttributeMap()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute's value (1.17.1, 1.18.2). */
    public double c(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.17.1). */
    public ItemStack getItemInMainHand()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.17.1). */
    public ItemStack getItemInOffHand()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute instance (1.18.2). */
    public AttributeModifiable a(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.18.2). */
    public AttributeMapBase eq()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
