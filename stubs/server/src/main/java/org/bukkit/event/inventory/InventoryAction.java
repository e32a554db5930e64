// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction): what an inventory click does.
package org.bukkit.event.inventory;

/**
 * Has five values here, while Bukkit's enum has many more.
 */
public enum InventoryAction
{
    NOTHING,
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR,
    UNKNOWN
}
