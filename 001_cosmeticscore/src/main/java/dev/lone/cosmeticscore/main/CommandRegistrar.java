/*
 * Creates one handler per command. The base constructor binds each handler to its plugin command,
 * so no reference needs keeping here.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.plugin.java.JavaPlugin;

public class CommandRegistrar
{

    public static void registerAll(JavaPlugin plugin)
    {
        new WardrobeCommand(plugin, "wardrobe");
        new CosmeticsConfigCommand(plugin, "cosmeticsconfig");
        new CosmeticAdminCommand(plugin, "cosmetics");
    }

}
