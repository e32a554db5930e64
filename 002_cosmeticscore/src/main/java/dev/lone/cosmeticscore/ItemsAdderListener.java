/*
 * Passes ItemsAdder events on to CosmeticManager: data loads trigger a holder reload, and emote
 * start and end toggle the player's emoting state. At most one listener exists. It is created
 * through initIfItemsAdderPresent, either at startup or from WardrobeListener.onPluginEnable when
 * ItemsAdder enables later.
 */
package dev.lone.cosmeticscore;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.Events.PlayerEmoteEndEvent;
import dev.lone.itemsadder.api.Events.PlayerEmotePlayEvent;
import dev.lone.itemsadder.api.ItemsAdder;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ItemsAdderListener implements Listener
{
    public ItemsAdderListener()
    {
        Bukkit.getPluginManager().registerEvents(this, Main.getPlugin());
        // If ItemsAdder finished loading before this listener registered, its load event has
        // already fired, so holders are reloaded here instead.
        if (ItemsAdder.areItemsLoaded())
            CosmeticManager.INSTANCE.reloadHolders(Main.getPlugin(), false);
    }

    static private ItemsAdderListener instance;

    public static void initIfItemsAdderPresent()
    {
        if (Bukkit.getPluginManager().getPlugin("ItemsAdder") == null)
            return;
        if (instance != null)
            return;
        instance = new ItemsAdderListener();
    }

    @EventHandler
    private void onItemsAdderLoadData(ItemsAdderLoadDataEvent e)
    {
        // The second argument is true only when the load was caused by an ItemsAdder reload.
        CosmeticManager.INSTANCE.reloadHolders(Main.getPlugin(), e.getCause() == ItemsAdderLoadDataEvent.Cause.RELOAD);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    private void onPlayerEmotePlay(PlayerEmotePlayEvent e)
    {
        CosmeticManager.INSTANCE.setEmoting(e.getPlayer(), true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    private void onPlayerEmoteEnd(PlayerEmoteEndEvent e)
    {
        CosmeticManager.INSTANCE.setEmoting(e.getPlayer(), false);
    }
}
