// Stand-in for FastInv (fr.mrmicky.fastinv.FastInv): a chest menu whose slots run a handler when clicked. Clicks
// reach handleClick through the listener FastInvManager.register installs.
package fr.mrmicky.fastinv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class FastInv implements InventoryHolder
{
    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new ConcurrentHashMap<>();

    public FastInv(int size, String title)
    {
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    /** Puts the item in the slot; the handler (may be null) runs when the slot is clicked. */
    public void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> handler)
    {
        inventory.setItem(slot, item);
        if (handler == null)
            handlers.remove(slot);
        else
            handlers.put(slot, handler);
    }

    public void open(Player player)
    {
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory()
    {
        return inventory;
    }

    /** A click in the menu's own slots is cancelled (items stay put) and runs that slot's handler. */
    void handleClick(InventoryClickEvent event)
    {
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < inventory.getSize())
            event.setCancelled(true);
        Consumer<InventoryClickEvent> handler = handlers.get(slot);
        if (handler != null)
            handler.accept(event);
    }
}
