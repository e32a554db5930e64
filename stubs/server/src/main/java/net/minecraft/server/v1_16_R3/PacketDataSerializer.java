// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the packet byte buffer, wrapping a netty ByteBuf).
package net.minecraft.server.v1_16_R3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/**
 * This duplicate keeps its own reader and writer indexes, unlike the server's serializer, which
 * forwards every call, index moves included, to the wrapped buffer.
 */
@SuppressWarnings("deprecation")
public class PacketDataSerializer extends DuplicatedByteBuf
{
    public PacketDataSerializer(ByteBuf buffer)
    {
        super(buffer);
    }

    /** Writes a var-int. */
    public PacketDataSerializer d(int value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Writes a var-int array. */
    public PacketDataSerializer a(int[] values)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
