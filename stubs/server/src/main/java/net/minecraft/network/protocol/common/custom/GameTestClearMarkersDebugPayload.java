// Stand-in for the Minecraft server (NMS, 1.20.4 names): the debug payload that clears the block markers.
package net.minecraft.network.protocol.common.custom;

public record GameTestClearMarkersDebugPayload() implements CustomPacketPayload
{
}
