// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an NBT list).
package net.minecraft.server.v1_16_R3;

public class NBTTagList extends NBTBase
{
    public int size()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public String getString(int index)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public NBTTagCompound getCompound(int index)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public boolean add(NBTBase value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
