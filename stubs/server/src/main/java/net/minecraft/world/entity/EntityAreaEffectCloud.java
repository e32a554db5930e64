// Stand-in for the Minecraft server (NMS, 1.20.4 names): an area effect cloud.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.level.World;

public class EntityAreaEffectCloud extends Entity
{
    private static final DataWatcherObject<Float> DATA_RADIUS = new DataWatcherObject<>(8);
    private static final DataWatcherObject<Integer> DATA_COLOR = new DataWatcherObject<>(9);

    public int duration = 600;
    public int waitTime = 20;

    public EntityAreaEffectCloud(EntityTypes<? extends EntityAreaEffectCloud> type, World level)
    {
        super(type, level);
    }

    @Override
    protected void defineSyncedData(DataWatcher data)
    {
        super.defineSyncedData(data);
        // Only radius and colour are synced here; the server's cloud also syncs the waiting flag
        // and particle.
        data.define(DATA_RADIUS, 3.0f);
        data.define(DATA_COLOR, 0);
    }

    /** Sets the radius. */
    public void a(float radius)
    {
        entityData.b(DATA_RADIUS, radius);
    }

    /** Sets the colour (RGB). */
    public void a(int color)
    {
        entityData.b(DATA_COLOR, color);
    }

    /** Sets the duration in ticks. */
    public void b(int duration)
    {
        this.duration = duration;
    }

    /** Sets the wait time in ticks. */
    public void d(int waitTime)
    {
        this.waitTime = waitTime;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Sets the duration in ticks (1.17.1). */
    public void setDuration(int duration)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the wait time in ticks (1.17.1). */
    public void setWaitTime(int waitTime)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the radius (1.17.1). */
    public void setRadius(float radius)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the colour (RGB) (1.17.1). */
    public void setColor(int color)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
