/*
 * Forwards clicks made outside a FastInv menu to that menu's private click handler, reached by
 * reflection. register must run first: it looks up and unlocks the handler method, and only after
 * that subscribes the listener, so the handler is not reached with the method unresolved.
 */
package dev.lone.cosmeticscore.hooks;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.EventUtil;
import fr.mrmicky.fastinv.FastInv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class FastInvFixes implements Listener {
    Method method;

    public void register() {
        try {
            method = FastInv.class.getDeclaredMethod("handleClick", InventoryClickEvent.class);
            method.setAccessible(true);
        } catch (Throwable e) {
            // Skips listener registration only when the lookup itself failed, since the click
            // handler depends on this method.
            if (method == null) {
                Log.error("Failed to register FastInvFixes", e);
                return;
            }
        }

        EventUtil.registerWithMain(this);
    }

    /**
     * Forwards clicks outside of the inventory (raw slot -999) to FastInv's own click handler.
     */
    @EventHandler
    private void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player))
            return;

        // Only inventories whose holder is a FastInv are handled, and that holder becomes the
        // target of the reflective call.
        if (!(e.getInventory().getHolder() instanceof FastInv inv))
            return;

        if (e.getRawSlot() != -999)
            return;

        try {
            method.invoke(inv, e);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }
}
