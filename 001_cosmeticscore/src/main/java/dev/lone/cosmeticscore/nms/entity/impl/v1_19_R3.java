/*
 * Displays a slime to players only through packets, with a server-side EntitySlime built against
 * the location's world providing the id, metadata and angles. The constructor prepares that slime
 * and a destroy packet. setSize, setYaw and setPosition just change local state. Nothing reaches
 * players until spawnInWorld, showTo, updateRotation, sendTeleportTo or teleportInWorld send
 * packets from that state. A single lazily created teleport container is shared by both teleport
 * methods and refreshed on each call from position and the slime's angle.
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
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_19_R3 extends FakeEntity
{
    /**
     * Packets below read id, angles or metadata from this object, so changing it has no visible
     * effect until a packet is resent.
     */
    private final EntitySlime slime;
    /**
     * Key for setSize; remains null when the static lookup fails.
     */
    static DataWatcherObject sizeWatcher = null;
    static {
        try
        {
            // Locates the DataWatcherObject-typed field on EntitySlime and reads it with no
            // instance, as a static value.
            Field s = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // Turns a missing field into an exception so the catch block logs it.
            if(s == null) throw new NullPointerException();
            sizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(s, null);
        }
        catch (Exception e)
        {
            // The error is not rethrown, so the class still loads and only size changes are lost.
            Log.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }
    }

    public v1_19_R3(Location location)
    {
        this.world = location.getWorld();
        final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        this.slime = new EntitySlime(EntityTypes.aL, nmsWorld);
        this.position = new Position(location.getX(), location.getY(), location.getZ());
        // The value from af() is stored as entityId and reused by the teleport container and
        // destroy packet, keeping every packet on one entity.
        this.entityId = slime.af();

        slime.e(true);
        slime.t(true);
        slime.j(true);
        // Set before any spawn packet is built, so the spawn metadata already carries size 0.
        setSize(0);
        // Built once from the same id; nothing in this class sends it.
        destroyPacket = new PacketPlayOutEntityDestroy(slime.af());
    }

    @Override
    public void setSize(int size)
    {
        // Without a key the call is a silent no-op.
        if(sizeWatcher != null)
        {
            slime.aj().b(sizeWatcher, size);
        }
    }

    @Override
    public void setYaw(float yaw)
    {
        // No packet leaves here; players see the angle only when a later packet is built from the
        // slime.
        slime.f(yaw);
        slime.r(yaw);
        slime.s(yaw);
        slime.aU = yaw;
        slime.L = yaw;
        slime.aW = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        // Targets the whole stored world; showTo sends the same two packets to a single player.
        PacketHelper.sendToWorld(world, createSpawnPackets());
    }

    @Override
    public void updateRotation(Location location)
    {
        // The location chooses only the nearby recipients; neither position nor angles change.
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(slime, ReflectionUtils.toAngleByte(slime.ck())));
        PacketHelper.sendNearby(location, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Both angles are taken from the slime at call time, so setYaw has to run first.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(slime.af(), ReflectionUtils.toAngleByte(slime.ck()), ReflectionUtils.toAngleByte(slime.dy()), false);
    }

    @Override
    public void playAnimation(int animationId)
    {
        // The packet is made by the NMS handler from the id and this entity's id and goes through
        // broadcast, not the world-scoped sender used for spawning.
        PacketHelper.broadcast(PacketManager.getNmsHandler().sendIntPacket(animationId, slime.af()));
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Created once into lastPacket, which teleportInWorld also uses; the id and the index 5
        // and 6 values are written only on creation.
        if(lastPacket == null)
        {
            // getModifier addresses fields by position, so these indices depend on this server
            // version's teleport packet layout.
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId); //Entity id
            lastPacket.getModifier().write(5, (byte)0); //Pitch
            lastPacket.getModifier().write(6, false); //On ground
        }

        // Refreshed each call, so the packet carries the latest setPosition and setYaw.
        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.ck()));

        PacketHelper.sendContainer(player, lastPacket, false);
    }

    /**
     * This uses protocollib to send it to all the players in the world
     */
    @Override
    public void teleportInWorld()
    {
        // Shares the lazy build with sendTeleportTo; whichever runs first creates the container.
        if(lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId); //Entity id
            lastPacket.getModifier().write(5, (byte)0); //Pitch
            lastPacket.getModifier().write(6, false); //On ground
        }

        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.ck()));

        // Sent only to players in the stored world.
        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Changes only stored coordinates; players see it after the next teleport or spawn packet.
        this.position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld(World world, int effectId)
    {
        // The world parameter shadows the field, so the handler acts on the caller's world without
        // touching the slime.
        PacketManager.getNmsHandler().clearEffectInWorld(world, effectId);
    }

    @Override
    public void clearEffectFor(Player player, int effectId)
    {
        PacketManager.getNmsHandler().clearEffectFor(player, effectId);
    }

    @Override
    public Object getHandle()
    {
        // Returned as Object, so callers must cast to this version's EntitySlime.
        return slime;
    }

    @Override
    public void updatePose()
    {
        // The result is only logged at debug level; no packet is sent.
        Log.debug(slime.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // Coordinates come from position rather than the slime, so a setPosition before spawning
        // decides where it appears.
        final PacketPlayOutSpawnEntity p1 = new PacketPlayOutSpawnEntity(
                slime.af(),
                slime.cs(), this.position.x, this.position.y, this.position.z,
                slime.dy(),
                slime.dw(), slime.ae(), 0, slime.dj(), slime.aV);
        // Metadata is read through c() on the same object setSize writes via aj(), so an earlier
        // size is included; spawn comes first in the array so the client knows the id first.
        PacketPlayOutEntityMetadata p2 = new PacketPlayOutEntityMetadata(slime.af(), slime.aj().c());
        return new Packet[]{p1, p2};
    }
}
