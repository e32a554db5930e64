// Stand-in for the Minecraft server (NMS, 1.20.4 names): a slime; its size is the first synced value it declares.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

public class EntitySlime extends EntityInsentient
{
    private static final DataWatcherObject<Integer> ID_SIZE = new DataWatcherObject<>(16);

    public EntitySlime(EntityTypes<? extends EntitySlime> type, World level)
    {
        super(type, level);
    }

    @Override
    protected void defineSyncedData(DataWatcher data)
    {
        super.defineSyncedData(data);
        data.define(ID_SIZE, 1);
    }

    /** Sets the size (1 to 127). */
    public void a(int size, boolean resetHealth)
    {
        // Server also sets attributes and, if resetHealth, health.
        entityData.b(ID_SIZE, Math.max(1, Math.min(size, 127)));
    }
}
