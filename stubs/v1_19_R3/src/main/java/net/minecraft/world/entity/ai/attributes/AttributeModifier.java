// Stand-in for the Minecraft 1.19.4 server (NMS, v1_19_R3): compile-only variant of
// net.minecraft.world.entity.ai.attributes.AttributeModifier, whose names clash with the shared 1.20.4 stand-in; only
// the members that version's adapters use.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Each method here throws where the server class returns the modifier's id, operation or amount.
 */
public class AttributeModifier
{
    /** The id (1.19.4). */
    public UUID a()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The operation (1.19.4). */
    public Operation c()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The amount (1.19.4). */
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
