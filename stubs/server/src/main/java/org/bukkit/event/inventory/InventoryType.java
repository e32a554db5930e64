// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): kinds of inventories and of their slots.
package org.bukkit.event.inventory;

/**
 * Has four kinds here, while Bukkit's enum has many more, each with a default size.
 */
public enum InventoryType
{
    CHEST,
    PLAYER,
    CRAFTING,
    CREATIVE;

    public enum SlotType
    {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
