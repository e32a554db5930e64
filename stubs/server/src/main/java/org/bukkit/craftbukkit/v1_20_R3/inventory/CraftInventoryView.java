// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventoryView): an open window, its
// top inventory over the player's own. Raw slots count the top first; for the player's own window (type CRAFTING)
// they are 0 result, 1-4 crafting, 5-8 helmet to boots, 9-35 main, 36-44 hotbar, 45 off hand; below a chest they are
// the 27 main slots, then the hotbar.
package org.bukkit.craftbukkit.v1_20_R3.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryView implements InventoryView
{
    private final CraftPlayer player;
    private final CraftInventory top;
    private ItemStack cursor;

    public CraftInventoryView(CraftPlayer player, CraftInventory top)
    {
        this.player = player;
        this.top = top;
    }

    @Override
    public CraftInventory getTopInventory()
    {
        return top;
    }

    @Override
    public CraftPlayer getPlayer()
    {
        return player;
    }

    @Override
    public InventoryType getType()
    {
        return top.getType();
    }

    @Override
    public ItemStack getCursor()
    {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item)
    {
        cursor = item == null || item.getType() == Material.AIR ? null : item;
    }

    /**
     * Bukkit gives null for raw slot -999 (outside) or -1; here a negative slot goes to the top
     * inventory's array and throws.
     */
    @Override
    public ItemStack getItem(int rawSlot)
    {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : player.getInventory().getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item)
    {
        if (rawSlot < top.getSize())
            top.setItem(rawSlot, item);
        else
            player.getInventory().setItem(convertSlot(rawSlot), item);
    }

    @Override
    public int convertSlot(int rawSlot)
    {
        if (rawSlot < top.getSize())
            return rawSlot;
        if (getType() == InventoryType.CRAFTING)
            return rawSlot < 9 ? 39 - (rawSlot - 5) : rawSlot < 36 ? rawSlot : rawSlot < 45 ? rawSlot - 36 : 40;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    /** Every raw slot's item in order (the content of a window-items packet); null for empty slots. */
    public List<ItemStack> getItems()
    {
        int size = top.getSize() + (getType() == InventoryType.CRAFTING ? 41 : 36);
        List<ItemStack> items = new ArrayList<>();
        for (int raw = 0; raw < size; raw++)
            items.add(getItem(raw));
        return items;
    }
}
