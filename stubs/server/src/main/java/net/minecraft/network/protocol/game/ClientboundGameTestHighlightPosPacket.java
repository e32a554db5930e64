// Stand-in for the Minecraft 1.21.10 server (NMS, v1_21_R6): compile-only, highlights a block position on the client;
// only the members that version's adapters use (the 1.20.4 server here has no such class).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.Packet;

public class ClientboundGameTestHighlightPosPacket implements Packet<PacketListenerPlayOut>
{
    /** The packet (1.21.10). */
    public ClientboundGameTestHighlightPosPacket(BlockPosition absolutePos, BlockPosition relativePos)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
