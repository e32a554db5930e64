// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): an open window (top inventory over the player's own).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView
{
    Inventory getTopInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    /** The item on the cursor; null when it is empty. */
    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** The item at a raw (window-wide) slot. */
    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    /** The slot index inside its own inventory for a raw (window-wide) slot. */
    int convertSlot(int rawSlot);
}
