// Stand-in for the Minecraft 1.19.2 and 1.19.3 servers (NMS, v1_19_R1, v1_19_R2): compile-only variant of
// net.minecraft.world.entity.EntityLiving, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

/**
 * Methods here throw where the server class returns attributes and values. The yaw fields stay at
 * zero.
 */
public abstract class EntityLiving extends Entity
{
    /** The body yaw (1.19.2, 1.19.3). */
    public float aX;

    /** The body yaw of the previous tick (1.19.2, 1.19.3). */
    public float aY;

    /** The head yaw (1.19.2, 1.19.3). */
    public float aZ;

    /** The head yaw of the previous tick (1.19.2, 1.19.3). */
    public float ba;

    /** The attributes (1.19.2). */
    public AttributeMapBase ex()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute instance (1.19.2, 1.19.3). */
    public AttributeModifiable a(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute's value (1.19.2, 1.19.3). */
    public double c(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.19.3). */
    public AttributeMapBase eD()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
