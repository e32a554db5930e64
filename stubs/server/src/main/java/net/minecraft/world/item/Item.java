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
        // Keeps '/' in the path; the server turns it into '.'.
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

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The item's key (1.21.3, 1.21.4). */
    public String l()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item's key (1.21.6-1.21.8, 1.21.10). */
    public String j()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The context a tooltip is built in (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public interface b
    {
        /** The context of a world (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
        static Item.b a(World level)
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
    // End of compile-only names (newer servers).
}
