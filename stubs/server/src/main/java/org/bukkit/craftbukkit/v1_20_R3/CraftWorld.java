// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.CraftWorld): a loaded world over the server's
// WorldServer (which holds the entity trackers).
package org.bukkit.craftbukkit.v1_20_R3;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class CraftWorld implements World
{
    private final CraftServer server;
    private final String name;
    private final WorldServer world;

    public CraftWorld(CraftServer server, String name, WorldServer world)
    {
        this.server = server;
        this.name = name;
        this.world = world;
    }

    public WorldServer getHandle()
    {
        return world;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /** The online players in this world. */
    @Override
    public List<Player> getPlayers()
    {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers())
            if (p.getWorld() == this)
                players.add(p);
        return players;
    }

    /** In chunks. */
    @Override
    public int getViewDistance()
    {
        return 10;
    }

    /** Where joining players appear. */
    public Location getSpawnLocation()
    {
        // Fixed at 0.5, 64, 0.5 here; CraftBukkit gives the world's stored spawn point.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public String toString()
    {
        return "CraftWorld{name=" + name + "}";
    }
}
