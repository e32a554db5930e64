// Stand-in for the Minecraft server (NMS, 1.20.4 names): a custom payload sent to the client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;

public class ClientboundCustomPayloadPacket implements Packet<PacketListenerPlayOut>
{
    public CustomPacketPayload payload;

    public ClientboundCustomPayloadPacket(CustomPacketPayload payload)
    {
        this.payload = payload;
    }
}
