// Stand-in for the Bukkit API (org.bukkit.scoreboard.Scoreboard): a player's scoreboard, implemented by the running server.
package org.bukkit.scoreboard;

public interface Scoreboard
{
    /** Null when there is no team of that name. */
    Team getTeam(String teamName);

    /** Throws IllegalArgumentException when a team of that name exists. */
    Team registerNewTeam(String name);
}
