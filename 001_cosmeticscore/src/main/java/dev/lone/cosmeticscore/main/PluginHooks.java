/*
 * Wires optional integrations at startup: Vulcan, Nova and PlaceholderAPI are hooked only when a
 * plugin of that name is loaded, and the FastInv fixes are always registered. Results are kept in
 * static flags so dispose knows whether the PlaceholderAPI hook needs undoing.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.hooks.FastInvFixes;
import dev.lone.cosmeticscore.hooks.placeholderapi.PlaceholderApiHook;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PluginHooks {

    public static boolean novaHooked = false;
    private static boolean placeholderApiHooked;

    public static void init(Plugin plugin) {
        if (isPluginEnabled("Vulcan")) {
            VulcanCompatListener.register(plugin);
        }

        if (isPluginEnabled("Nova")) {
            novaHooked = NovaHook.register(plugin);
        }

        if (isPluginEnabled("PlaceholderAPI")) {
            placeholderApiHooked = PlaceholderApiHook.register();
        }

        new FastInvFixes().register();
    }

    /**
     * Only PlaceholderAPI keeps something to undo; the flag stays false when it was absent at init.
     */
    public static void dispose() {
        if (placeholderApiHooked) {
            PlaceholderApiHook.unregister();
        }
    }

    public static boolean isPluginEnabled(String name) {
        // Checks only that a plugin with this name is loaded; getPlugin returns it whether or not
        // it is enabled.
        return Bukkit.getPluginManager().getPlugin(name) != null;
    }

    public static boolean isClassPresent(String clazz) {
        try {
            // Loads and initialises the class; ClassNotFoundException gives false, but linkage
            // errors are Errors and are not caught.
            Class.forName(clazz);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
