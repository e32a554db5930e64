// Stand-in for the Minecraft 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_21_R5, v1_21_R6): compile-only variant of
// net.minecraft.world.entity.player.PlayerInventory, whose names clash with the shared 1.20.4 stand-in; only the
// members those versions' adapters use.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityEquipment;

/**
 * All fields stay null here.
 */
public class PlayerInventory
{
    /** The owner (1.21.6-1.21.8, 1.21.10). */
    public EntityHuman j;

    /** The worn and held items (1.21.6-1.21.8). */
    public EntityEquipment m;

    /** The worn and held items (1.21.10). */
    public EntityEquipment n;
}
