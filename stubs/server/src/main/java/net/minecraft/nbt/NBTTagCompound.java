// Stand-in for the Minecraft server (NMS, 1.20.4 names): a compound NBT tag (named tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class NBTTagCompound implements NBTBase
{
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    public NBTBase get(String key)
    {
        return tags.get(key);
    }

    public NBTBase remove(String key)
    {
        return tags.remove(key);
    }

    public boolean isEmpty()
    {
        return tags.isEmpty();
    }

    /** Puts a tag. */
    public NBTBase a(String key, NBTBase tag)
    {
        return tags.put(key, tag);
    }

    /** Puts an int. */
    public void a(String key, int value)
    {
        tags.put(key, new NBTTagInt(value));
    }

    /** The type id of the tag under the key, 0 when absent. */
    public byte d(String key)
    {
        NBTBase tag = tags.get(key);
        return tag == null ? 0 : tag.getTypeId();
    }

    /** Whether the key holds a tag of the type; 99 stands for any number. */
    public boolean b(String key, int type)
    {
        byte actual = d(key);
        return actual == type || (type == 99 && actual == 3);
    }

    /** The int under the key, 0 when absent or not a number. */
    public int h(String key)
    {
        return tags.get(key) instanceof NBTTagInt i ? i.value() : 0;
    }

    /** The number under the key read as a boolean. */
    public boolean q(String key)
    {
        return h(key) != 0;
    }

    /** The string under the key, "" when absent. */
    public String getString(String key)
    {
        return tags.get(key) instanceof NBTTagString s ? s.value() : "";
    }

    /** The compound under the key, an empty (unattached) one when absent. */
    public NBTTagCompound p(String key)
    {
        return tags.get(key) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    /** The list under the key when its elements are of the type (or it is empty), otherwise an empty list. */
    public NBTTagList c(String key, int elementType)
    {
        if (tags.get(key) instanceof NBTTagList list && (list.isEmpty() || list.elementType() == elementType))
        {
            return list;
        }
        return new NBTTagList();
    }

    @Override
    public byte getTypeId()
    {
        return 10;
    }

    @Override
    public String toString()
    {
        return tags.toString();
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Puts a tag (1.17.1). */
    public NBTBase set(String key, NBTBase tag)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Puts an int (1.17.1). */
    public void setInt(String key, int value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The int under the key (1.17.1). */
    public int getInt(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The number under the key read as a boolean (1.17.1). */
    public boolean getBoolean(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Whether the key holds a tag of the type (1.17.1). */
    public boolean hasKeyOfType(String key, int type)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The compound under the key (1.17.1). */
    public NBTTagCompound getCompound(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The list under the key (1.17.1). */
    public NBTTagList getList(String key, int elementType)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Removes the key (1.18.2). */
    public void r(String key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
