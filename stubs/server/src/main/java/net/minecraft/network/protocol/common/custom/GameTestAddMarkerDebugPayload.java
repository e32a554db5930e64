// Stand-in for the Minecraft server (NMS, 1.20.4 names): the debug payload that shows a marker on a block.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.core.BlockPosition;

public record GameTestAddMarkerDebugPayload(BlockPosition pos, int color, String text, int durationMs)
        implements CustomPacketPayload
{
}
