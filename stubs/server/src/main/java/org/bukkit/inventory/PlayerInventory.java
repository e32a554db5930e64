// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory
{
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    void setHelmet(ItemStack helmet);
}
