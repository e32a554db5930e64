// Stand-in for the Minecraft server (NMS, 1.20.4 names): the packet byte buffer; wraps a netty ByteBuf and delegates to it.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class PacketDataSerializer extends DuplicatedByteBuf
{
    public PacketDataSerializer(ByteBuf buffer)
    {
        super(buffer);
    }

    /** Writes a var-int (7 bits a byte, high bit set while more follow). */
    public PacketDataSerializer c(int value)
    {
        while ((value & ~0x7F) != 0)
        {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** Writes a var-int length, then each value as a var-int. */
    public PacketDataSerializer a(int[] values)
    {
        c(values.length);
        for (int value : values)
        {
            c(value);
        }
        return this;
    }

    public PacketDataSerializer a(double value)
    {
        writeDouble(value);
        return this;
    }

    public PacketDataSerializer a(boolean value)
    {
        writeBoolean(value);
        return this;
    }

    /** Writes one byte. */
    public PacketDataSerializer k(int value)
    {
        writeByte(value);
        return this;
    }

    /** Writes a 4-byte int. */
    public PacketDataSerializer p(int value)
    {
        writeInt(value);
        return this;
    }

    public int readVarInt()
    {
        int value = 0;
        int shift = 0;
        byte b;
        do
        {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35)
            {
                throw new IllegalStateException("VarInt too big");
            }
        }
        while ((b & 0x80) != 0);
        return value;
    }

    public int[] readVarIntArray()
    {
        int[] values = new int[readVarInt()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = readVarInt();
        }
        return values;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Writes a var-int (1.17.1, 1.18.2, 1.19.2, 1.19.3, 1.19.4, 1.20.1). */
    public PacketDataSerializer d(int value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** Writes an int (1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public PacketDataSerializer q(int value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
