// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the attributes packet).
package net.minecraft.server.v1_16_R3;

import java.util.Collection;

public class PacketPlayOutUpdateAttributes implements Packet
{
    public PacketPlayOutUpdateAttributes(int entityId, Collection<AttributeModifiable> attributes)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
