// Stand-in for FastInv (fr.mrmicky.fastinv.FastInvManager): registers the listener that hands inventory clicks in a
// FastInv menu's window to that menu. A click outside the window (raw slot -999) is not handed on; the plug-in's
// FastInvFixes forwards those.
package fr.mrmicky.fastinv;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.Plugin;

public final class FastInvManager
{
    private FastInvManager()
    {
    }

    public static void register(Plugin plugin)
    {
        Bukkit.getPluginManager().registerEvents(new ClickListener(), plugin);
    }

    public static final class ClickListener implements Listener
    {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event)
        {
            if (event.getSlotType() != InventoryType.SlotType.OUTSIDE && event.getInventory().getHolder() instanceof FastInv menu)
                menu.handleClick(event);
        }
    }
}
