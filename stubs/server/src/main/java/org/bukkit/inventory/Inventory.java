// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): a set of item slots, implemented by the running server.
package org.bukkit.inventory;

public interface Inventory
{
    int getSize();

    /** The item in the slot; null when it is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
