// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryCreativeEvent): a creative-mode client sets a slot's item.
package org.bukkit.event.inventory;

import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent
{
    private ItemStack item;

    /** newItem is the item the client puts in the slot. */
    public InventoryCreativeEvent(InventoryView view, SlotType type, int rawSlot, ItemStack newItem)
    {
        super(view, type, rawSlot, InventoryAction.PLACE_ALL);
        this.item = newItem;
    }

    /** The item the client puts in the slot. */
    @Override
    public ItemStack getCursor()
    {
        return item;
    }

    public void setCursor(ItemStack item)
    {
        this.item = item;
    }
}
