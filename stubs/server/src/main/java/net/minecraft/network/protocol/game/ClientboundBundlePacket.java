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
}
