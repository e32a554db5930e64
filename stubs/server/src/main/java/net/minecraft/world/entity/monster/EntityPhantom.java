// Stand-in for the Minecraft server (NMS, 1.20.4 names): a phantom; its size is the first synced value it declares.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

public class EntityPhantom extends EntityInsentient
{
    private static final DataWatcherObject<Integer> ID_SIZE = new DataWatcherObject<>(16);

    public EntityPhantom(EntityTypes<? extends EntityPhantom> type, World level)
    {
        super(type, level);
    }

    @Override
    protected void defineSyncedData(DataWatcher data)
    {
        super.defineSyncedData(data);
        data.define(ID_SIZE, 0);
    }
}
