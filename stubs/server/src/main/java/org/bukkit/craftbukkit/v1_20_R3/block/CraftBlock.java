// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.block.CraftBlock): one block of a world, at block
// coordinates.
package org.bukkit.craftbukkit.v1_20_R3.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class CraftBlock implements Block
{
    private final World world;
    private final int x, y, z;

    public CraftBlock(World world, int x, int y, int z)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Location getLocation()
    {
        return new Location(world, x, y, z);
    }
}
