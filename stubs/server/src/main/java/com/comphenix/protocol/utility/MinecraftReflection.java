// Stand-in for ProtocolLib (com.comphenix.protocol.utility.MinecraftReflection): wraps a netty buffer in the
// server's packet data serializer.
package com.comphenix.protocol.utility;

import io.netty.buffer.ByteBuf;

public final class MinecraftReflection
{
    private MinecraftReflection()
    {
    }

    public static Object getPacketDataSerializer(Object buffer)
    {
        try
        {
            return Class.forName("net.minecraft.network.PacketDataSerializer").getConstructor(ByteBuf.class).newInstance(buffer);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot make a net.minecraft.network.PacketDataSerializer", e);
        }
    }
}
