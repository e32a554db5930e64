// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an entity's attributes).
package net.minecraft.server.v1_16_R3;

import java.util.Collection;

public class AttributeMapBase
{
    /** The attributes to send to clients. */
    public Collection<AttributeModifiable> b()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
