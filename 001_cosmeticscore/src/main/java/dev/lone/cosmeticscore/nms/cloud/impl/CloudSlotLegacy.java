/*
 * Same holder shape as CloudSlot, but the id comes from entity.aj(); the position is lifted 3.0 +
 * MOUNT_OFFSET = 4.35 blocks above the location.
 */
package dev.lone.cosmeticscore.nms.cloud.impl;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.nms.base.CosmeticBase;

import net.minecraft.world.entity.Entity;

import org.bukkit.Location;

class CloudSlotLegacy
{
    public final int entityId;
    public final Position position;
    public final Entity entity;
    
    public CloudSlotLegacy(Entity entity, Location location)
    {
        this.entity = entity;
        this.entityId = entity.aj();
        // Only Y is offset; X and Z are copied unchanged from the location.
        this.position = new Position(location.getX(), location.getY() + 3.0 + CosmeticBase.MOUNT_OFFSET, location.getZ());
    }
}
