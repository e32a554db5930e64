// Stand-in for the Minecraft server (NMS, 1.20.4 names): a list NBT tag.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends AbstractList<NBTBase> implements NBTBase
{
    private final List<NBTBase> list = new ArrayList<>();

    @Override
    public NBTBase get(int index)
    {
        return list.get(index);
    }

    @Override
    public NBTBase set(int index, NBTBase tag)
    {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, NBTBase tag)
    {
        list.add(index, tag);
    }

    @Override
    public NBTBase remove(int index)
    {
        return list.remove(index);
    }

    @Override
    public int size()
    {
        return list.size();
    }

    /** The string at the index, or "" when it is not a string tag. */
    public String j(int index)
    {
        return index < list.size() && list.get(index) instanceof NBTTagString s ? s.value() : "";
    }

    /** The compound at the index, or an empty one when it is not a compound. */
    public NBTTagCompound a(int index)
    {
        return index < list.size() && list.get(index) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    /** The type of the elements, 0 when empty. */
    public byte elementType()
    {
        return list.isEmpty() ? 0 : list.get(0).getTypeId();
    }

    @Override
    public byte getTypeId()
    {
        return 9;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The string at the index (1.17.1). */
    public String getString(int index)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A copy (1.17.1). */
    public NBTTagList clone()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A copy (1.18.2). */
    public NBTTagList d()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
