/*
 * Lets a player open the wardrobe for themselves; the console only gets a refusal message.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WardrobeCommand extends BaseCommand
{
    public WardrobeCommand(JavaPlugin plugin, String label)
    {
        super(plugin, label);
    }

    @Override
    public void handlePlayerCommand(Player sender, Command command, String label, String[] args)
    {
        EntityCosmetics ec = CosmeticsManager.instance.getCosmetic(sender);
        // A player without a loaded EntityCosmetics is ignored without a message. The wardrobe
        // checks and scheduling happen in enterWardrobe.
        if(ec != null) ec.enterWardrobe();
    }

    @Override
    public void handleConsoleCommand(ConsoleCommandSender sender, Command command, String label, String[] args)
    {
        sender.sendMessage("This command can be run only by players!");
    }
}
