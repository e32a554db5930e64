// Stand-in for LoneLibs' NBT API (dev.lone.LoneLibs.nbt.nbtapi.NBTCompound): a compound tag, a map from names to
// values (Integer, String, NBTCompound, NBTList).
package dev.lone.LoneLibs.nbt.nbtapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class NBTCompound
{
    final Map<String, Object> tags = new LinkedHashMap<>();

    NBTCompound()
    {
    }

    public void setString(String key, String value)
    {
        tags.put(key, value);
    }

    public void setInteger(String key, Integer value)
    {
        tags.put(key, value);
    }

    /** The int tag, or 0 if there is none. */
    public Integer getInteger(String key)
    {
        Object value = tags.get(key);
        return value instanceof Integer i ? i : 0;
    }

    public NBTCompound getOrCreateCompound(String name)
    {
        Object value = tags.get(name);
        if (value instanceof NBTCompound compound)
            return compound;
        NBTCompound compound = new NBTCompound();
        tags.put(name, compound);
        return compound;
    }

    /** The string list tag; a new empty one is stored if there is none. */
    @SuppressWarnings("unchecked")
    public NBTList<String> getStringList(String name)
    {
        Object value = tags.get(name);
        if (value instanceof NBTList<?> list)
            return (NBTList<String>) list;
        NBTList<String> list = new NBTList<>();
        tags.put(name, list);
        return list;
    }
}
