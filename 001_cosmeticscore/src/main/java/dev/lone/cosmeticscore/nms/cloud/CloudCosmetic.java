/*
 * Base for a cosmetic made of CLOUD_COUNT entities instead of one, holding parallel per-entity
 * arrays of ids, positions and packets that share one index, and creating the concrete
 * implementation through ReflectionUtils with the Location passed as the sole argument.
 */
package dev.lone.cosmeticscore.nms.cloud;

import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.CosmeticEntity;
import dev.lone.cosmeticscore.main.OptionalValue;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public abstract class CloudCosmetic implements CosmeticEntity
{
    public static final int CLOUD_COUNT = 6;
    public static final double CLOUD_SPACING = 0.5;
    public static double CLOUD_RADIUS = 0.375;
    /**
     * Computed once at class load from the current CLOUD_RADIUS, giving 0.375 × 6 = 2.25; later
     * writes to the non-final CLOUD_RADIUS leave it unchanged.
     */
    public static final double TOTAL_SPAN = CLOUD_RADIUS * CLOUD_COUNT;
    
    protected int[] entityIds = new int[CLOUD_COUNT];
    protected Position[] positions = new Position[CLOUD_COUNT];
    protected PacketContainer[] packets = new PacketContainer[CLOUD_COUNT];
    protected World world;
    static OptionalValue provider = OptionalValue.of(null);
    
    public static CloudCosmetic create(Location location)
    {
        return (CloudCosmetic) ReflectionUtils.create(CloudCosmetic.class, provider, new Object[]{location});
    }
    
    public abstract void showLast(Player player, int entityId);
    
    public abstract void showFirst(Player player, int entityId);
    
    public double getSpan()
    {
        return TOTAL_SPAN;
    }
}
