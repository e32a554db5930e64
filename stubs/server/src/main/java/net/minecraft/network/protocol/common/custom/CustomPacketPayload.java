// Stand-in for the Minecraft server (NMS, 1.20.4 names): the content of a custom payload packet.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload
{
}
