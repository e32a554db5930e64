/*
 * Maintains a slime on the v1_18_R2 classes that clients see only through packets. The constructor
 * creates it, applies three boolean settings and size 0, and caches its id and destroy packet. The
 * inherited position field is the only location kept, and spawn and teleport packets write those
 * cached coordinates themselves. Both teleport methods share one lazily built container in
 * lastPacket, and rotation and teleport packets take their yaw from ce().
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
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.EntitySlime;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.entity.Player;

public class v1_18_R2 extends FakeEntity
{

    /**
     * Used only for the values the packet builders read from it; this class never positions it.
     */
    private final EntitySlime slime;
    //For slime size
    static DataWatcherObject sizeWatcher = null;

    /**
     * Runs once per class load: a DataWatcherObject field found on EntitySlime has its static
     * value read. A missing field is raised as an exception so the catch logs it, and sizeWatcher
     * then stays null.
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

    public v1_18_R2(Location location)
    {
        this.world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        this.slime = new EntitySlime(EntityTypes.aD, nmsWorld);
        this.position = new Position(location.getX(), location.getY(), location.getZ());
        // The same ae() value feeds the destroy packet below and field 0 of the teleport
        // container.
        this.entityId = slime.ae();
        this.slime.e(true);
        this.slime.s(true);
        this.slime.j(true);

        // Size 0 is stored in the data watcher returned by ai(), which the metadata packet sends
        // with each spawn.
        setSize(0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.slime.ae());
    }

    @Override
    public void setSize(int size)
    {
        // Skipped when the static lookup failed, leaving the stored size unchanged.
        if (sizeWatcher != null)
            this.slime.ai().b(sizeWatcher, Integer.valueOf(size));
    }

    @Override
    public void setYaw(float yaw)
    {
        // The yaw is written through three methods and three fields; the packets below take their
        // yaw from ce().
        this.slime.o(yaw);
        this.slime.l(yaw);
        this.slime.m(yaw);
        this.slime.aY = yaw;
        this.slime.w = yaw;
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
        // Players near the location receive the head rotation and look packets; the location picks
        // recipients and does not move the slime.
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(this.slime, ReflectionUtils.toAngleByte(slime.ce())));
        PacketHelper.sendNearby(location, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Yaw angle comes from ce() and pitch from do_(), each passed through toAngleByte.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                slime.ae(),
                ReflectionUtils.toAngleByte(slime.ce()),
                ReflectionUtils.toAngleByte(slime.do_()),
                false
        );
    }

    @Override
    public void playAnimation(int effect)
    {
        // Goes to all players via broadcast.
        PacketHelper.broadcast(PacketManager.getNmsHandler().sendIntPacket(effect, slime.ae()));
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Built on first use and shared with teleportInWorld. Fields 0, 5 and 6 hold constants,
        // and fields 1 to 4 are overwritten each call from the cached position and ce().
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
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.ce()));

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
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.ce()));

        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Changes only the cached position; the next spawn or teleport packet carries it.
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
        // Only logs slime.a for EntityPose.a; no packet is sent.
        Log.debug(slime.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // Coordinates come straight from the cached position rather than the slime, so setPosition
        // takes effect here without moving the slime; the int argument is fixed at 0.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(
                slime.ae(),
                slime.cm(),
                position.x, position.y, position.z,
                slime.do_(), slime.dn(),
                slime.ad(),
                0,
                slime.da()
        );
        // Sent after the spawn packet so clients already know the entity when its data watcher
        // values, including size, arrive.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(slime.ae(), slime.ai(), true);
        return new Packet[]{spawnPacket, metadataPacket};
    }

}
