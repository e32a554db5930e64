// Stand-in for the Bukkit API (org.bukkit.block.Block): one block of a world, implemented by the running server.
package org.bukkit.block;

import org.bukkit.Location;

public interface Block
{
    /** The block's corner (its block coordinates as doubles). */
    Location getLocation();
}
