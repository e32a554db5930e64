// Stand-in for the Bukkit API (org.bukkit.scoreboard.Team): a scoreboard team, implemented by the running server.
package org.bukkit.scoreboard;

public interface Team
{
    void setNameTagVisibility(NameTagVisibility visibility);

    /** Adds a player name or entity UUID text; an entry belongs to one team of a scoreboard at a time. */
    void addEntry(String entry);
}
