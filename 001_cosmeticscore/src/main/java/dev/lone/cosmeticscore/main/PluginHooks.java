package dev.lone.cosmeticscore.main;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PluginHooks {

    /**
     * Stays false unless Nova is enabled and its API responds.
     */
    public static boolean novaHooked = false;

    public static void init(Plugin plugin) {
        if (isPluginEnabled("Vulcan")) {
            VulcanCompatListener.register(plugin);
        }

        if (isPluginEnabled("Nova")) {
            novaHooked = NovaHook.register(plugin);
        }
    }

    public static boolean isPluginEnabled(String name) {
        // Checks only that the plugin is loaded, not that it is enabled.
        return Bukkit.getPluginManager().getPlugin(name) != null;
    }

    public static boolean isClassPresent(String clazz) {
        try {
            Class.forName(clazz);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
