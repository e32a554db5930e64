/*
 * Optional bridge to Nova's WAILA overlay. register probes the Nova API and sets a static enabled
 * flag; the other calls return early while it is false and wrap Nova calls so a Nova error is
 * logged rather than thrown.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import xyz.xenondevs.nova.api.Nova;

public class NovaHook {

    static boolean enabled;

    public static boolean register(Plugin plugin) {
        try {
            // Reset first so a repeated call that fails leaves the hook disabled.
            enabled = false;
            // Only checks that the API can be reached; any Throwable, including a missing class,
            // counts as failure.
            Nova.getNova();
            enabled = true;
        } catch (Throwable e) {
            Log.error("Failed to register Nova hook:", e);
        }
        return enabled;
    }

    public static void setWailaState(Player player, boolean wailaVisible) {
        if (!enabled) {
            return;
        }
        try {
            Nova.getNova().getWailaManager().setState(player, wailaVisible);
        } catch (Throwable e) {
            Log.error("Failed run Nova showWaila function:", e);
        }
    }

    /**
     * The player's WAILA state (true: shown); false when Nova's WAILA is completely disabled.
     */
    public static boolean isWailaDisabled(Player player) {
        if (!enabled) {
            return false;
        }
        try {
            if (Nova.getNova().getWailaManager().isCompletelyDisabled()) {
                return false;
            }

            return Nova.getNova().getWailaManager().getState(player);
        } catch (Throwable e) {
            Log.error("Failed run Nova showWaila function:", e);
        }

        // Also the result after a caught Nova error.
        return false;
    }
}
