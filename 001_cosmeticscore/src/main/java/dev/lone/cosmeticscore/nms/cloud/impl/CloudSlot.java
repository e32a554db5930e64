/*
 * Holds one cloud entity together with its id, read once from entity.ah(), and a starting position
 * 4.35 blocks above the given location.
 */
package dev.lone.cosmeticscore.nms.cloud.impl;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.nms.base.CosmeticBase;

import net.minecraft.world.entity.Entity;

import org.bukkit.Location;

class CloudSlot
{
    public final int entityId;
    public final Position position;
    public final Entity entity;
 
    public CloudSlot(Entity entity, Location location)
    {
        this.entity = entity;
        this.entityId = entity.ah();
        // Y example: 64 + 3.0 + 1.35 = 68.35.
        this.position = new Position(location.getX(), location.getY() + 3.0 + CosmeticBase.MOUNT_OFFSET, location.getZ());
    }
}
