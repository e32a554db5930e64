// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventory): a plain inventory of
// item slots (a chest menu, or the crafting grid shown over a player's own inventory).
package org.bukkit.craftbukkit.v1_20_R3.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory
{
    private final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, String title)
    {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.type = type;
        this.title = title;
    }

    @Override
    public int getSize()
    {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index)
    {
        return items[index];
    }

    /** Keeps a copy; null or air empties the slot. */
    @Override
    public void setItem(int index, ItemStack item)
    {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder()
    {
        return holder;
    }

    public InventoryType getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }
}
