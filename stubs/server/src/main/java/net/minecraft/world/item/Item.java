// Stand-in for the Minecraft server (NMS, 1.20.4 names): an item kind, known by its key ("minecraft:diamond_helmet").
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.level.World;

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

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The translation key of the item's name (1.17.1). */
    public String getName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Adds the item kind's own tooltip lines (1.17.1, 1.18.2). */
    public void a(ItemStack item, World level, List<IChatBaseComponent> lines, TooltipFlag flag)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
