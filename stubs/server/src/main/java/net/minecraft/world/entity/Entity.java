// Stand-in for the Minecraft server (NMS, 1.20.4 names): the base entity (id, UUID, position, rotation, synced data, Bukkit wrapper).
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

public abstract class Entity
{
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    /**
     * Set by the CraftBukkit layer: builds an entity's Bukkit wrapper the first time getBukkitEntity() is asked for it
     * (a wrapper can also be put in {@link #bukkitEntity} directly).
     */
    public static Function<Entity, org.bukkit.entity.Entity> bukkitFactory;

    protected static final DataWatcherObject<Byte> DATA_SHARED_FLAGS = new DataWatcherObject<>(0);
    protected static final DataWatcherObject<Optional<IChatBaseComponent>> DATA_CUSTOM_NAME = new DataWatcherObject<>(2);
    protected static final DataWatcherObject<Boolean> DATA_CUSTOM_NAME_VISIBLE = new DataWatcherObject<>(3);
    protected static final DataWatcherObject<Boolean> DATA_NO_GRAVITY = new DataWatcherObject<>(5);
    private static final int FLAG_INVISIBLE = 5;

    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityTypes<?> type;
    private World level;
    private Vec3D position = new Vec3D(0, 0, 0);
    private Vec3D deltaMovement = new Vec3D(0, 0, 0);
    private float yRot;
    private float xRot;
    /** The yaw of the previous tick. */
    public float N;
    /** Ticks lived. */
    public int ah;
    /** Whether the entity is in a world (the CraftBukkit layer checks it). */
    public boolean valid;
    protected final DataWatcher entityData;
    /** The Bukkit wrapper, once made. */
    public org.bukkit.entity.Entity bukkitEntity;

    protected Entity(EntityTypes<?> type, World level)
    {
        this.type = type;
        this.level = level;
        this.entityData = new DataWatcher(this);
        // Runs before subclass field initializers, so overrides may use only static keys, not
        // instance fields.
        defineSyncedData(entityData);
    }

    /** Registers the synced values; subclasses add theirs after calling this. */
    protected void defineSyncedData(DataWatcher data)
    {
        // Defines only ids 0, 2, 3 and 5; the server's entity also syncs air, silent, pose and
        // frozen ticks on 1, 4, 6 and 7.
        data.define(DATA_SHARED_FLAGS, (byte) 0);
        data.define(DATA_CUSTOM_NAME, Optional.empty());
        data.define(DATA_CUSTOM_NAME_VISIBLE, false);
        data.define(DATA_NO_GRAVITY, false);
    }

    public org.bukkit.entity.Entity getBukkitEntity()
    {
        // Gives null while bukkitFactory is unset, unlike CraftBukkit, which always makes a
        // wrapper.
        if (bukkitEntity == null && bukkitFactory != null)
        {
            bukkitEntity = bukkitFactory.apply(this);
        }
        return bukkitEntity;
    }

    /** The entity id, unique on the server. */
    public int aj()
    {
        return id;
    }

    /** The UUID. */
    public UUID cw()
    {
        return uuid;
    }

    /** The type. */
    public EntityTypes<?> ai()
    {
        return type;
    }

    /** The world. */
    public World dM()
    {
        return level;
    }

    public void setLevel(World level)
    {
        this.level = level;
    }

    /** Sets the position. */
    public void a_(double x, double y, double z)
    {
        position = new Vec3D(x, y, z);
    }

    /** The position. */
    public Vec3D dk()
    {
        return position;
    }

    /** The velocity. */
    public Vec3D dp()
    {
        return deltaMovement;
    }

    /** Sets the yaw. */
    public void r(float yaw)
    {
        yRot = yaw;
    }

    /** Sets the pitch. */
    public void s(float pitch)
    {
        xRot = pitch;
    }

    /** The yaw. */
    public float dC()
    {
        return yRot;
    }

    /** The pitch. */
    public float dE()
    {
        return xRot;
    }

    /** The head yaw; an entity without a head has 0. */
    public float cp()
    {
        return 0f;
    }

    /** The synced values. */
    public DataWatcher an()
    {
        return entityData;
    }

    /** Sets the invisible flag. */
    public void j(boolean invisible)
    {
        byte flags = entityData.b(DATA_SHARED_FLAGS);
        entityData.b(DATA_SHARED_FLAGS, (byte) (invisible ? flags | 1 << FLAG_INVISIBLE : flags & ~(1 << FLAG_INVISIBLE)));
    }

    /** Whether the invisible flag is set (CraftBukkit's isInvisible). */
    public boolean isInvisible()
    {
        return (entityData.b(DATA_SHARED_FLAGS) & 1 << FLAG_INVISIBLE) != 0;
    }

    /** Sets no-gravity. */
    public void e(boolean noGravity)
    {
        entityData.b(DATA_NO_GRAVITY, noGravity);
    }

    /** Sets the custom name (null clears it). */
    public void b(IChatBaseComponent name)
    {
        entityData.b(DATA_CUSTOM_NAME, Optional.ofNullable(name));
    }

    /** Sets whether the custom name shows. */
    public void n(boolean visible)
    {
        entityData.b(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    /** Whether the custom name shows. */
    public boolean cB()
    {
        return entityData.b(DATA_CUSTOM_NAME_VISIBLE);
    }

    /** The name: the custom name, else the type's name. */
    public IChatBaseComponent Q_()
    {
        return entityData.b(DATA_CUSTOM_NAME).orElseGet(() -> IChatBaseComponent.c(type.descriptionId()));
    }

    /** The size in the pose. */
    public EntitySize a(EntityPose pose)
    {
        return type.size;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
