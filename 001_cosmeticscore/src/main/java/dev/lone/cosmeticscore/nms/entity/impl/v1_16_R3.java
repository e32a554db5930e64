/*
 * Drives a packet-only slime on the v1_16_R3 server classes: the constructor makes an invisible
 * slime with no gravity and no AI, and clients see it only through packets. setPosition updates
 * just the inherited position field. Spawn packets copy that position onto the slime first, while
 * both teleport methods read it directly and share one cached container in lastPacket. Yaw from
 * setYaw is read back as head rotation by the rotation and teleport packets.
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

import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.EntityPose;
import net.minecraft.server.v1_16_R3.EntitySlime;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_16_R3 extends FakeEntity
{

    /**
     * Server-side slime used only as a source of id, data watcher and rotation for the packets
     * built below.
     */
    private final EntitySlime slime;
    //For slime size
    static DataWatcherObject sizeWatcher = null;

    /**
     * Runs once per class load: finds a DataWatcherObject field on EntitySlime and reads its
     * static value. A missing field is thrown as an exception so it is logged like any other
     * failure. Any failure leaves sizeWatcher null, which makes setSize a no-op for all instances.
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

    public v1_16_R3(Location location)
    {
        this.world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        this.slime = new EntitySlime(EntityTypes.SLIME, nmsWorld);
        this.position = new Position(location.getX(), location.getY(), location.getZ());
        this.slime.setPosition(position.x, position.y, position.z);
        this.entityId = slime.getId();

        this.slime.setNoGravity(true);
        this.slime.setNoAI(true);
        this.slime.setInvisible(true);

        // Size 0 goes into the data watcher, so it is carried by the metadata packet sent with
        // each spawn.
        setSize(0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.slime.getId());
    }

    @Override
    public void setSize(int size)
    {
        if (sizeWatcher != null)
            this.slime.getDataWatcher().set(sizeWatcher, size);
    }

    @Override
    public void setYaw(float yaw)
    {
        // All four fields, the head rotation and yaw get the same value so they agree; the packets
        // below read it back through getHeadRotation.
        this.slime.aA = yaw;
        this.slime.aB = yaw;
        this.slime.aC = yaw;
        this.slime.aD = yaw;

        this.slime.setHeadRotation(yaw);
        this.slime.yaw = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        PacketHelper.sendToWorld(world, createSpawnPackets());
    }

    @Override
    public void updateRotation(Location location)
    {
        // The location only picks which nearby players receive the head rotation and look packets;
        // the slime itself is not moved.
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(this.slime, ReflectionUtils.toAngleByte(slime.getHeadRotation())));
        PacketHelper.sendNearby(location, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(slime.getId(),
                ReflectionUtils.toAngleByte(slime.getHeadRotation()),
                ReflectionUtils.toAngleByte(slime.pitch), false);
    }

    @Override
    public void playAnimation(int effect)
    {
        // Sent to every player, not only nearby ones; the handler builds the packet from the
        // effect and the slime id.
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
        // Created lazily and shared with teleportInWorld. Fields 0, 5 and 6 are written once
        // because they never change, and fields 1 to 4 are overwritten on every call, so the
        // latest position and head rotation are sent.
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
        // Only the cached position changes; nothing is sent until a teleport or spawn method runs.
        position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld(World world, int id)
    {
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
        // Only logs the result of slime.a for the standing pose; no packet is sent and nothing
        // changes.
        Log.debug(slime.a(EntityPose.STANDING));
    }

    /**
     * The cached position is copied onto the slime first because the spawn packet reads it from
     * the slime; the metadata packet follows so size and invisibility arrive with the spawn.
     */
    private Packet[] createSpawnPackets()
    {
        //Set entity position
        this.slime.setPosition(position.x, position.y, position.z);

        PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(slime);
        PacketPlayOutEntityMetadata dataWatcherPacket = new PacketPlayOutEntityMetadata(slime.getId(), slime.getDataWatcher(), true);
        return new Packet[]{spawnPacket, dataWatcherPacket};
    }

}
