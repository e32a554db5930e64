// Stand-in for the Bukkit API (org.bukkit.event.block.BlockMultiPlaceEvent): a placement that sets more than one block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockMultiPlaceEvent extends BlockPlaceEvent
{
    /**
     * Keeps one block here, while Bukkit's event also keeps the replaced states of every block
     * set.
     */
    public BlockMultiPlaceEvent(Block placedBlock, Player player)
    {
        super(placedBlock, player);
    }
}
