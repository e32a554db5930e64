// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an NBT compound).
package net.minecraft.server.v1_16_R3;

/**
 * Every method throws here, whereas the server's compound stores values by key and returns them.
 */
public class NBTTagCompound extends NBTBase
{
    public boolean hasKeyOfType(String key, int type)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public NBTTagCompound getCompound(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The type id of the value under the key. */
    public byte d(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public NBTTagList getList(String key, int elementType)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public boolean getBoolean(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public int getInt(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public String getString(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void set(String key, NBTBase value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public void setInt(String key, int value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
