// Stand-in for the Bukkit API (org.bukkit.Server): what the running server offers to plug-ins.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
    String getName();

    String getVersion();

    String getBukkitVersion();

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player whose name equals the given one, ignoring case; null if none. */
    Player getPlayer(String name);

    World getWorld(String name);

    List<World> getWorlds();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** The registered plug-in command of that name (or alias); null when there is none. */
    PluginCommand getPluginCommand(String name);

    /** A chest-like inventory of size slots (a multiple of 9) owned by the holder. */
    Inventory createInventory(InventoryHolder owner, int size, String title);

    UnsafeValues getUnsafe();

    void shutdown();
}
