// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): a player clicks a slot of an open window.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final SlotType slotType;
    private final int rawSlot;
    private final InventoryAction action;
    private ItemStack current;

    /** rawSlot is window-wide; -999 is a click outside the window. */
    public InventoryClickEvent(InventoryView view, SlotType type, int rawSlot, InventoryAction action)
    {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public SlotType getSlotType()
    {
        return slotType;
    }

    public int getRawSlot()
    {
        return rawSlot;
    }

    /** The slot inside its own inventory. */
    public int getSlot()
    {
        return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot);
    }

    public InventoryAction getAction()
    {
        return action;
    }

    public ItemStack getCursor()
    {
        return getView().getCursor();
    }

    /** The clicked slot's item; null when the click is outside the window and nothing was set. */
    public ItemStack getCurrentItem()
    {
        return slotType == SlotType.OUTSIDE ? current : getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack)
    {
        if (slotType == SlotType.OUTSIDE)
            current = stack;
        else
            getView().setItem(rawSlot, stack);
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
