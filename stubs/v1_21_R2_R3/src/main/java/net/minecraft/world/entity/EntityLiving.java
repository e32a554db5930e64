// Stand-in for the Minecraft 1.21.3 and 1.21.4 servers (NMS, v1_21_R2, v1_21_R3): compile-only variant of
// net.minecraft.world.entity.EntityLiving, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

/**
 * Each method throws and the float fields stay zero here.
 */
public abstract class EntityLiving extends Entity
{
    /** The body yaw (1.21.3, 1.21.4). */
    public float aX;

    /** The body yaw of the previous tick (1.21.3, 1.21.4). */
    public float aY;

    /** The head yaw (1.21.3, 1.21.4). */
    public float aZ;

    /** The head yaw of the previous tick (1.21.3, 1.21.4). */
    public float ba;

    /** Sets the head yaw (1.21.3, 1.21.4). */
    public void q(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute instance (1.21.3, 1.21.4). */
    public AttributeModifiable g(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.21.3, 1.21.4). */
    public AttributeMapBase eY()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
