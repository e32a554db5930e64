/*
 * Links cosmetics to ItemsAdder. When that plugin is present, init builds one listener, registers
 * it and reloads cosmetics at once if ItemsAdder's items are already loaded. Each later data load
 * reloads again, passing true only when the load cause is RELOAD. Emote start and end call
 * setToggled with true and false.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;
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
    private static ItemsAdderListener instance;

    public ItemsAdderListener()
    {
        Bukkit.getPluginManager().registerEvents(this, Main.getInstance());
        // The items may have loaded before this listener existed, in which case no load event
        // would reach it, so cosmetics are loaded here as a first load (false).
        if(ItemsAdder.areItemsLoaded())
                CosmeticsManager.instance.reloadCosmetics(Main.getInstance(), false);
    }

    public static void init()
    {
        if(Bukkit.getPluginManager().getPlugin("ItemsAdder") == null) return;

        // The static instance makes repeated calls, such as the one from the plugin-enable hook,
        // register only once.
        if(instance != null) return;

        instance = new ItemsAdderListener();
    }

    @EventHandler
    private void onItemsAdderLoad(ItemsAdderLoadDataEvent event)
    {
        CosmeticsManager.instance.reloadCosmetics(Main.getInstance(), event.getCause() == ItemsAdderLoadDataEvent.Cause.RELOAD);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    private void onEmotePlay(PlayerEmotePlayEvent event)
    {
        CosmeticsManager.instance.setToggled(event.getPlayer(), true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    private void onEmoteEnd(PlayerEmoteEndEvent event)
    {
        CosmeticsManager.instance.setToggled(event.getPlayer(), false);
    }
}
