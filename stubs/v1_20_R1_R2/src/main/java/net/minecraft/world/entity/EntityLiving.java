// Stand-in for the Minecraft 1.20.1 and 1.20.2 servers (NMS, v1_20_R1, v1_20_R2): compile-only variant of
// net.minecraft.world.entity.EntityLiving, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

/**
 * Methods here throw where the server class returns or sets attributes and yaws. The yaw fields
 * stay at zero.
 */
public abstract class EntityLiving extends Entity
{
    /** The body yaw (1.20.1); the body yaw of the previous tick (1.20.2). */
    public float aV;

    /** The body yaw of the previous tick (1.20.1); the head yaw (1.20.2). */
    public float aW;

    /** The head yaw (1.20.1); the head yaw of the previous tick (1.20.2). */
    public float aX;

    /** The head yaw of the previous tick (1.20.1). */
    public float aY;

    /** The body yaw (1.20.2). */
    public float aU;

    /** The attributes (1.20.1). */
    public AttributeMapBase eM()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the head yaw (1.20.1, 1.20.2). */
    public void n(float headYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the body yaw (1.20.1, 1.20.2). */
    public void o(float bodyYaw)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute instance (1.20.1, 1.20.2). */
    public AttributeModifiable a(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute's value (1.20.1, 1.20.2). */
    public double c(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.20.2). */
    public AttributeMapBase eQ()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
