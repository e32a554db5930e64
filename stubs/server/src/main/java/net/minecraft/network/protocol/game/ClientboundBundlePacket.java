// Stand-in for the Minecraft server (NMS, 1.20.4 names): a bundle of packets the client applies together.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket implements Packet<PacketListenerPlayOut>
{
    public Iterable<Packet<PacketListenerPlayOut>> packets;

    public ClientboundBundlePacket(Iterable<Packet<PacketListenerPlayOut>> packets)
    {
        this.packets = packets;
    }

    /** The packets in the bundle. */
    public Iterable<Packet<PacketListenerPlayOut>> a()
    {
        return packets;
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The packets in the bundle (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public Iterable<Packet<PacketListenerPlayOut>> b()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
