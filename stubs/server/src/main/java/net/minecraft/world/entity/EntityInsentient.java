// Stand-in for the Minecraft server (NMS, 1.20.4 names): a mob (the no-AI flag).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.level.World;

public abstract class EntityInsentient extends EntityLiving
{
    protected static final DataWatcherObject<Byte> DATA_MOB_FLAGS = new DataWatcherObject<>(15);

    protected EntityInsentient(EntityTypes<?> type, World level)
    {
        super(type, level);
    }

    @Override
    protected void defineSyncedData(DataWatcher data)
    {
        super.defineSyncedData(data);
        data.define(DATA_MOB_FLAGS, (byte) 0);
    }

    /** Sets no-AI. */
    public void t(boolean noAi)
    {
        byte flags = entityData.b(DATA_MOB_FLAGS);
        entityData.b(DATA_MOB_FLAGS, (byte) (noAi ? flags | 1 : flags & ~1));
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Sets no-AI (1.17.1). */
    public void setNoAI(boolean noAi)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets no-AI (1.18.2, 1.19.2, 1.19.3). */
    public void s(boolean noAi)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** Sets no-AI (1.21.4, 1.21.6-1.21.8). */
    public void u(boolean noAi)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
