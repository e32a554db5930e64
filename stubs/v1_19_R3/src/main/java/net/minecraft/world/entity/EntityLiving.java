// Stand-in for the Minecraft 1.19.4 server (NMS, v1_19_R3): compile-only variant of
// net.minecraft.world.entity.EntityLiving, whose names clash with the shared 1.20.4 stand-in; only the members that
// version's adapters use.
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
    /** The body yaw (1.19.4). */
    public float aT;

    /** The body yaw of the previous tick (1.19.4). */
    public float aU;

    /** The head yaw (1.19.4). */
    public float aV;

    /** The head yaw of the previous tick (1.19.4). */
    public float aW;

    /** The attributes (1.19.4). */
    public AttributeMapBase eI()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute instance (1.19.4). */
    public AttributeModifiable a(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attribute's value (1.19.4). */
    public double c(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
