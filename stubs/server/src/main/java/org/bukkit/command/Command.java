// Stand-in for the Bukkit API (org.bukkit.command.Command): a named command the server can run.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command
{
    private final String name;

    protected Command(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /** Runs the command; returns whether it was handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument; an empty list by default. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        // Bukkit's default lists visible online players whose names start with the last argument;
        // this stub lists none.
        return new ArrayList<>();
    }
}
