/*
 * Keeps a slime on the v1_17_R1 server classes that clients learn of only through packets; the
 * constructor makes it invisible, gravity-free and without AI. The inherited position field is the
 * working location: setPosition changes only that field, spawn packets copy it onto the slime, and
 * teleport packets read it directly. Both teleport methods share one lazily built container in
 * lastPacket. Rotation set by setYaw reaches clients through getHeadRotation.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.entity.FakeEntity;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.lang.reflect.Field;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.EntitySlime;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.entity.Player;

public class v1_17_R1 extends FakeEntity
{

    /**
     * Never added to the world by this class; it is read for its id, data watcher and rotation
     * when packets are built.
     */
    private final EntitySlime slime;
    //For slime size
    static DataWatcherObject sizeWatcher = null;

    /**
     * Looks up a DataWatcherObject field on EntitySlime once per class load and reads its static
     * value. When the field is missing, the thrown exception joins the logged failure path and
     * sizeWatcher stays null, so setSize does nothing.
     */
    static
    {
        try
        {
            Field f = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            if (f == null)
                throw new NullPointerException();
            sizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(f, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }
    }

    public v1_17_R1(Location location)
    {
        this.world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        // The cached position is copied onto the slime when spawn packets are built, so the
        // spawn packet uses the current position.
        this.slime = new EntitySlime(EntityTypes.aD, nmsWorld);
        this.position = new Position(location.getX(), location.getY(), location.getZ());
        // Stored once; the destroy packet and the lazily built teleport container both use this
        // id.
        this.entityId = slime.getId();
        this.slime.setPosition(position.x, position.y, position.z);

        this.slime.setNoGravity(true);
        this.slime.setNoAI(true);
        this.slime.setInvisible(true);

        // Writes size 0 into the data watcher so the metadata packet of the first spawn already
        // carries it.
        setSize(0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.slime.getId());
    }

    @Override
    public void setSize(int size)
    {
        // Silently skipped when the static lookup failed.
        if (sizeWatcher != null)
            this.slime.getDataWatcher().set(sizeWatcher, size);
    }

    @Override
    public void setYaw(float yaw)
    {
        // Writes the yaw through setYRot, setHeadRotation, m and three fields so all rotation
        // values agree; the look, head rotation and teleport packets read it back via
        // getHeadRotation.
        this.slime.setYRot(yaw);
        this.slime.setHeadRotation(yaw);
        this.slime.m(yaw);
        this.slime.aY = yaw;
        this.slime.x = yaw;
        this.slime.ba = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        PacketHelper.sendToWorld(world, createSpawnPackets());
    }

    @Override
    public void updateRotation(Location location)
    {
        // Recipients are players near the given location, and the slime is not moved; the head
        // rotation packet goes out before the look packet.
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(this.slime, ReflectionUtils.toAngleByte(slime.getHeadRotation())));
        PacketHelper.sendNearby(location, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Pitch comes from getXRot, which this class never sets, while yaw is the head rotation.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                slime.getId(),
                ReflectionUtils.toAngleByte(slime.getHeadRotation()),
                ReflectionUtils.toAngleByte(slime.getXRot()),
                false
        );
    }

    @Override
    public void playAnimation(int effect)
    {
        // Broadcast to all players; the packet itself comes from the shared handler.
        PacketHelper.broadcast(PacketManager.getNmsHandler().sendIntPacket(effect, slime.getId()));
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Built on first use and shared with teleportInWorld. The constant fields 0, 5 and 6 are
        // set once, and fields 1 to 4 are refreshed each call from the cached position and head
        // rotation.
        if (lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId);
            lastPacket.getModifier().write(5, (byte) 0);
            lastPacket.getModifier().write(6, false);
        }

        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.getHeadRotation()));

        PacketHelper.sendContainer(player, lastPacket, false);
    }

    @Override
    public void teleportInWorld()
    {
        if (lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId);
            lastPacket.getModifier().write(5, (byte) 0);
            lastPacket.getModifier().write(6, false);
        }

        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.getHeadRotation()));

        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Updates only the cached position; clients see it after the next teleport or spawn.
        position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld(World world, int id)
    {
        // Uses the handler only; this slime's state is not involved.
        PacketManager.getNmsHandler().clearEffectInWorld(world, id);
    }

    @Override
    public void clearEffectFor(Player player, int id)
    {
        PacketManager.getNmsHandler().clearEffectFor(player, id);
    }

    @Override
    public Object getHandle()
    {
        return slime;
    }

    @Override
    public void updatePose()
    {
        // Logs the result of slime.a for EntityPose.a and sends nothing.
        Log.debug(slime.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // The spawn and metadata packets are returned in that order so the client has the entity
        // before its data watcher values.
        this.slime.setPosition(position.x, position.y, position.z);
        PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(slime);
        PacketPlayOutEntityMetadata dataWatcherPacket = new PacketPlayOutEntityMetadata(slime.getId(), slime.getDataWatcher(), true);
        return new Packet[]{spawnPacket, dataWatcherPacket};
    }

}
