// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.CustomStack): custom items by namespaced id, from an
// in-memory registry the stand-in ItemsAdder plug-in fills.
package dev.lone.itemsadder.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

public class CustomStack
{
    private static final Map<String, CustomStack> REGISTRY = new ConcurrentHashMap<>();

    private final ItemStack itemStack;

    private CustomStack(ItemStack itemStack)
    {
        this.itemStack = itemStack;
    }

    /** Registers (or replaces) the item under its namespaced id, e.g. "myitems:red_hat". */
    public static void register(String namespacedId, ItemStack itemStack)
    {
        REGISTRY.put(namespacedId, new CustomStack(itemStack.clone()));
    }

    /** The registered item, or null for an unknown id. */
    public static CustomStack getInstance(String namespacedId)
    {
        return REGISTRY.get(namespacedId);
    }

    /** A new copy of the item. */
    public ItemStack getItemStack()
    {
        return itemStack.clone();
    }
}
