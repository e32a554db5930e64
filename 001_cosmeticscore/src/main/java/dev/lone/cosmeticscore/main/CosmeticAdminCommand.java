/*
 * Handles an admin command that equips or strips cosmetics on an online player, and it behaves the
 * same whether a player or the console runs it. Arguments are read by position: the target player,
 * then the action (add, remove or remove-all), then a cosmetic key, then an optional flag. The
 * target's EntityCosmetics is fetched from CosmeticsManager. Changes go through it, or through a
 * Cosmetic definition's createCosmetic. Feedback reaches the sender only when the trailing flag is
 * exactly not-silent.
 */
package dev.lone.cosmeticscore.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class CosmeticAdminCommand extends BaseCommand implements Listener
{
    public CosmeticAdminCommand(JavaPlugin plugin, String label)
    {
        super(plugin, label);
    }

    @Override
    public void handlePlayerCommand(Player sender, Command command, String label, String[] args)
    {
        process(sender, command, label, args);
    }

    @Override
    public void handleConsoleCommand(ConsoleCommandSender sender, Command command, String label, String[] args)
    {
        process(sender, command, label, args);
    }

    private void process(CommandSender sender, Command command, String label, String[] args)
    {
        if (args.length < 1)
        {
            sendFeedback(sender, "Specify a player.", true);
            return;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null)
        {
            sendFeedback(sender, "Player " + args[0] + " is offline.", true);
            return;
        }

        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(target);
        if (entityCosmetics == null)
        {
            sendFeedback(sender, "Player " + target.getName() + " is not initialized, please wait.", true);
            return;
        }

        // The three action blocks are separate ifs, but args[1] can equal only one keyword, so at
        // most one of them runs.
        if (hasArgument(args, 1, "add"))
        {
            if (args.length < 3)
            {
                sendFeedback(sender, "Specify a cosmetic.", true);
                return;
            }

            // A key that is already equipped is refused before the definition lookup, so the same
            // cosmetic is not created twice through this command.
            if (entityCosmetics.hasCosmeticNamed(args[2]))
            {
                sendFeedback(sender, "Cosmetic already equipped " + args[2] + " on player " + target.getName(), !hasArgument(args, 3, "not-silent"));
                return;
            }

            Cosmetic cosmetic = CosmeticsManager.instance.cosmeticDefinitions.get(args[2]);

            if (cosmetic == null)
            {
                sendFeedback(sender, "Unknown cosmetic " + args[2], !hasArgument(args, 3, "not-silent"));
                return;
            }

            // The definition builds the cosmetic for the target entity; nothing here adds it to
            // entityCosmetics directly.
            cosmetic.createCosmetic(target);

            sendFeedback(sender, "Added cosmetic " + args[2] + " to player " + target.getName(), !hasArgument(args, 3, "not-silent"));
        }
        if (hasArgument(args, 1, "remove"))
        {
            if (args.length < 3)
            {
                sendFeedback(sender, "Specify a cosmetic.", true);
                return;
            }

            // This loops over a copy because removeCosmetic deletes from the live list. Every
            // equipped entry with this key is removed, each with its own feedback message, and an
            // unmatched key produces no message.
            List<EquippedCosmetic> cosmeticList = new ArrayList<>(entityCosmetics.getCosmetics());
            String key = args[2];
            for (EquippedCosmetic cosmetic : cosmeticList)
            {
                if (cosmetic.getDefinition().key.equals(key))
                {
                    entityCosmetics.removeCosmetic(cosmetic);
                    sendFeedback(sender, "Removed cosmetic " + key + " of player " + target.getName(), !hasArgument(args, 3, "not-silent"));
                }
            }
        }
        if (hasArgument(args, 1, "remove-all"))
        {
            entityCosmetics.removeAllCosmetics();
            // remove-all takes no cosmetic key, so its flag sits one position earlier, at args[2].
            sendFeedback(sender, "Removed all cosmetics of player " + target.getName(), !hasArgument(args, 2, "not-silent"));
        }
    }

    /**
     * A silent value of true suppresses the message. Callers pass the negation of the not-silent
     * check, so "p1 add hat not-silent" reports and "p1 add hat" does not.
     */
    private void sendFeedback(CommandSender sender, String message, boolean silent)
    {
        if (!silent) Log.send(sender, message);
    }

    @Override
    public List onTabComplete(CommandSender sender, org.bukkit.command.Command command, String label, String[] args)
    {
        // args.length counts the word being typed: 1 suggests online player names, 2 the actions,
        // 3 cosmetic keys, and 4 or more the flag values.
        if (args.length == 1)
            return Bukkit.getOnlinePlayers().stream().map(HumanEntity::getName).toList();
        else if (args.length == 2)
            return List.of("add", "remove", "remove-all");
        else if (args.length >= 3)
        {
            if (args.length > 3)
                return List.of("silent", "not-silent");

            return getCosmeticNames();
        }
        return List.of();
    }

    private List getCosmeticNames()
    {
        return new ArrayList<>(CosmeticsManager.instance.cosmeticDefinitions.keySet());
    }

    /**
     * The bounds check makes a missing optional argument read as false instead of throwing.
     */
    boolean hasArgument(String[] args, int index, String arg)
    {
        return index < args.length && args[index].equals(arg);
    }
}
