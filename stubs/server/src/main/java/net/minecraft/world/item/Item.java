// Stand-in for the Minecraft server (NMS, 1.20.4 names): an item kind, known by its key ("minecraft:diamond_helmet").
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.MinecraftKey;

public final class Item
{
    private static final Map<MinecraftKey, Item> ITEMS = new ConcurrentHashMap<>();

    public final MinecraftKey key;

    private Item(MinecraftKey key)
    {
        this.key = key;
    }

    /** The item of the key (one instance per key). */
    public static Item byKey(String key)
    {
        return ITEMS.computeIfAbsent(new MinecraftKey(key), Item::new);
    }

    /** The translation key of the item's name. */
    public String a()
    {
        return "item." + key.namespace() + "." + key.path();
    }

    @Override
    public String toString()
    {
        return key.toString();
    }
}
