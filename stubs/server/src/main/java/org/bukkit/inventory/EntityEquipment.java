// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment): what a living entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment
{
    /** Never null: an empty slot gives an AIR stack. */
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}
