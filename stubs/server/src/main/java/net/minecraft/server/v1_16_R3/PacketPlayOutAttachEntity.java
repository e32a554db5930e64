// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the leash packet, read from a PacketDataSerializer).
package net.minecraft.server.v1_16_R3;

import java.io.IOException;

public class PacketPlayOutAttachEntity implements Packet
{
    public PacketPlayOutAttachEntity()
    {
    }

    /** Reads the packet from the buffer. */
    public void a(PacketDataSerializer serializer) throws IOException
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
