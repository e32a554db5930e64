package dev.lone.cosmeticscore.nms.entity;

import dev.lone.cosmeticscore.main.OptionalValue;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.base.CosmeticBase;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A fake Slime entity created by reflection, invisible, without gravity, without AI
 * Has a size field
 */
public abstract class FakeEntity extends CosmeticBase
{
    /**
     * Starts empty; create() hands it to ReflectionUtils.create together with FakeEntity.class,
     * which picks the concrete subclass.
     */
    static OptionalValue factory = OptionalValue.of(null);

    /**
     * The Location's world becomes the entity's world and its coordinates the starting position.
     */
    public static FakeEntity create(Location loc)
    {
        return (FakeEntity) ReflectionUtils.create(FakeEntity.class, factory, loc);
    }

    protected Object destroyPacket;

    public abstract void updateRotation(Location location);

    public abstract void playAnimation(int effect);

    /**
     * To show fake mount to a specific player
     */
    @Override
    public abstract void showTo(Player player);

    /**
     * To hide fake mount from a specific player
     */
    @Override
    public void hideFrom(Player player)
    {
        // Sends the destroy packet built at construction, so only this player stops seeing the
        // entity; no state is changed.
        PacketHelper.sendRawPacket(player, destroyPacket);
    }

    public abstract void setSize(int size);

    public abstract void setYaw(float yaw);

    /**
     * To show fake mount to everyone that will see it
     */
    @Override
    public abstract void spawnInWorld();

    /**
     * Destroys the mount for everyone that can see it
     */
    @Override
    public void destroy()
    {
        // Broadcasts the same destroy packet to everyone, not just players in the entity's world.
        PacketHelper.broadcast(destroyPacket);
    }

    @Override
    public abstract void teleportInWorld();

    @Override
    public abstract void setPosition(double x, double y, double z);

    public void removeFromWorld(World world)
    {
        PacketManager.getNmsHandler().clearEffectInWorld(world, entityId);
    }

    public void animateInWorld(World world, int effect)
    {
        PacketManager.getNmsHandler().sendAttachToWorld(world, effect, entityId);
    }

    public void animateFor(Player player, int effect)
    {
        PacketManager.getNmsHandler().sendAttach(player, effect, entityId);
    }

    /**
     * Moves the mount to another loaded world
     */
    @Override
    public void moveToWorld(World toWorld)
    {
        // Destroy must go out before setWorld, because spawnInWorld sends to the current world and
        // would otherwise reach the old one.
        destroy();
        //Update the world field of the mount
        setWorld(toWorld);
        spawnInWorld();
    }

    /**
     * Transfers the mount to another player, this will call setWorld
     */
    public void transferTo(World newWorld, Player player)
    {
        // Hide before changing the world so the player's client drops the entity under its old
        // state before the respawn arrives.
        hideFrom(player);
        //Update the world field of the mount
        setWorld(newWorld);
        showTo(player);
    }

    public abstract void clearEffectInWorld(World world, int effect);

    public abstract void clearEffectFor(Player player, int effect);

    public abstract void updatePose();
}
