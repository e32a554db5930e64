// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the passengers packet, read from a PacketDataSerializer).
package net.minecraft.server.v1_16_R3;

import java.io.IOException;

public class PacketPlayOutMount implements Packet
{
    public PacketPlayOutMount()
    {
    }

    /** Reads the packet from the buffer. */
    public void a(PacketDataSerializer serializer) throws IOException
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
