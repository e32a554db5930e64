// Stand-in for the Bukkit API (org.bukkit.World): a loaded world, implemented by the running server.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World
{
    String getName();

    List<Player> getPlayers();

    int getViewDistance();
}
