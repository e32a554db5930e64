/*
 * Contract that resolves an item id to an ItemStack, or to null when it can't.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.inventory.ItemStack;

public interface ItemStackProvider
{
    ItemStack getItemStack(String itemId);
}
