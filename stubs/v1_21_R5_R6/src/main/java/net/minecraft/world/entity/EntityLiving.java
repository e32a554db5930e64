// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.world.entity.EntityLiving, whose names clash with the shared 1.20.4 stand-in; only the members those
// versions' adapters use.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

/**
 * The fields stay 0 and both methods throw here, whereas the server's class keeps live rotation
 * and attributes.
 */
public abstract class EntityLiving extends Entity
{
    /** The body yaw (1.21.6-1.21.8). */
    public float br;

    /** The body yaw of the previous tick (1.21.6-1.21.8). */
    public float bs;

    /** The head yaw (1.21.6-1.21.8). */
    public float bt;

    /** The head yaw of the previous tick (1.21.6-1.21.8). */
    public float bu;

    /** The body yaw (1.21.10). */
    public float bB;

    /** The body yaw of the previous tick (1.21.10). */
    public float bC;

    /** The head yaw (1.21.10). */
    public float bD;

    /** The head yaw of the previous tick (1.21.10). */
    public float bE;

    /** The attribute instance (1.21.6-1.21.8, 1.21.10). */
    public AttributeModifiable h(AttributeBase attribute)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.21.6-1.21.8). */
    public AttributeMapBase fg()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The attributes (1.21.10). */
    public AttributeMapBase fp()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
