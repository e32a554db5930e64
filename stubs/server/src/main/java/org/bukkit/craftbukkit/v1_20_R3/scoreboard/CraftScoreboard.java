// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.scoreboard.CraftScoreboard): the server's main
// scoreboard, which every player has, with its teams.
package org.bukkit.craftbukkit.v1_20_R3.scoreboard;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class CraftScoreboard implements Scoreboard
{
    private final Map<String, CraftTeam> teams = new ConcurrentHashMap<>();

    /**
     * A null name makes the map throw NullPointerException here, where CraftBukkit throws
     * IllegalArgumentException.
     */
    @Override
    public CraftTeam getTeam(String teamName)
    {
        return teams.get(teamName);
    }

    @Override
    public Team registerNewTeam(String name)
    {
        CraftTeam team = new CraftTeam();
        if (teams.putIfAbsent(name, team) != null)
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        return team;
    }

    public class CraftTeam implements Team
    {
        private final Set<String> entries = ConcurrentHashMap.newKeySet();
        private NameTagVisibility nameTagVisibility = NameTagVisibility.ALWAYS;

        @Override
        public void setNameTagVisibility(NameTagVisibility visibility)
        {
            nameTagVisibility = visibility;
        }

        public NameTagVisibility getNameTagVisibility()
        {
            return nameTagVisibility;
        }

        @Override
        public void addEntry(String entry)
        {
            for (CraftTeam team : teams.values())
                team.entries.remove(entry);
            entries.add(entry);
        }

        public Set<String> getEntries()
        {
            return Set.copyOf(entries);
        }
    }
}
