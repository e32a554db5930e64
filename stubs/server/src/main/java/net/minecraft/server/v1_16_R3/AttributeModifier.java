// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an attribute modifier).
package net.minecraft.server.v1_16_R3;

import java.util.UUID;

public class AttributeModifier
{
    public double getAmount()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public UUID getUniqueId()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public Operation getOperation()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public enum Operation
    {
        /**
         * The server's enum starts with ADDITION, so each ordinal here is one lower than there.
         */
        MULTIPLY_BASE,
        MULTIPLY_TOTAL;

        /** The operation id. */
        public int a()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
