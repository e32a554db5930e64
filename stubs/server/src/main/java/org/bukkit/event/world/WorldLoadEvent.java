// Stand-in for the Bukkit API (org.bukkit.event.world.WorldLoadEvent): a world was loaded.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class WorldLoadEvent extends WorldEvent
{
    private static final HandlerList HANDLERS = new HandlerList();

    public WorldLoadEvent(World world)
    {
        super(world);
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
