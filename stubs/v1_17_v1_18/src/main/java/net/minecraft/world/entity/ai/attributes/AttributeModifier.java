// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only variant of
// net.minecraft.world.entity.ai.attributes.AttributeModifier, whose names clash with the shared 1.20.4 stand-in; only
// the members those versions' adapters use.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Every method throws UnsupportedOperationException; the server's modifier returns its id,
 * operation and amount.
 */
public class AttributeModifier
{
    /** The id (1.17.1). */
    public UUID getUniqueId()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The operation (1.17.1). */
    public Operation getOperation()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The amount (1.17.1). */
    public double getAmount()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The id (1.18.2). */
    public UUID a()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The operation (1.18.2). */
    public Operation c()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The amount (1.18.2). */
    public double d()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public enum Operation
    {
        a, b, c;

        /** The id (0 add, 1 multiply base, 2 multiply total). */
        public int a()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
