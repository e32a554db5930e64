// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFlag): tooltip parts an item can hide.
package org.bukkit.inventory;

public enum ItemFlag
{
    /**
     * Only four flags; Bukkit's ItemFlag has more, such as HIDE_UNBREAKABLE.
     */
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_POTION_EFFECTS,
    HIDE_DYE
}
