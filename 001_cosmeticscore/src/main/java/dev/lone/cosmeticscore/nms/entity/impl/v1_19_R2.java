/*
 * Presents a slime to players purely through packets, using a server-side EntitySlime built for
 * the location's world to supply the id, metadata and angles. The constructor prepares the slime
 * and a destroy packet. setSize, setYaw and setPosition only alter local state. Players see
 * nothing until spawnInWorld, showTo, updateRotation, sendTeleportTo or teleportInWorld send
 * packets built from that state. Both teleport methods reuse one lazily created teleport
 * container, refreshed on each call from position and the slime's angle.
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
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.entity.Player;

public class v1_19_R2 extends FakeEntity
{
    /**
     * All packets below take their id, angles or metadata from this object, so edits to it become
     * visible only when a packet is sent again.
     */
    private final EntitySlime slime;
    /**
     * Key used by setSize; stays null if the lookup in the static block fails.
     */
    static DataWatcherObject sizeWatcher = null;
    static {
        try
        {
            // Finds the DataWatcherObject-typed field on EntitySlime and reads it without an
            // instance, as a static value.
            Field s = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A null lookup is turned into an exception so the catch block reports it.
            if(s == null) throw new NullPointerException();
            sizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(s, null);
        }
        catch (Exception e)
        {
            // Logged but not rethrown: the class loads and only setSize stops working.
            Log.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }
    }

    public v1_19_R2(Location location)
    {
        this.world = location.getWorld();
        final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        this.slime = new EntitySlime(EntityTypes.aH, nmsWorld);
        this.position = new Position(location.getX(), location.getY(), location.getZ());
        // The value from ah() becomes entityId; the teleport container and destroy packet use it
        // too, so every packet names the same entity.
        this.entityId = slime.ah();

        slime.e(true);
        slime.s(true);
        slime.j(true);
        // Written before any spawn packet exists, so the metadata built later already carries size
        // 0.
        setSize(0);
        // Prepared once from the same id; this class never sends it.
        destroyPacket = new PacketPlayOutEntityDestroy(slime.ah());
    }

    @Override
    public void setSize(int size)
    {
        // With no key the method quietly does nothing.
        if(sizeWatcher != null)
        {
            slime.al().b(sizeWatcher, size);
        }
    }

    @Override
    public void setYaw(float yaw)
    {
        // Sends nothing; the angle reaches players only through the next packet built from the
        // slime.
        slime.p(yaw);
        slime.l(yaw);
        slime.m(yaw);
        slime.aY = yaw;
        slime.w = yaw;
        slime.ba = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        // Goes to the whole stored world, while showTo sends the same pair to one player.
        PacketHelper.sendToWorld(world, createSpawnPackets());
    }

    @Override
    public void updateRotation(Location location)
    {
        // The location decides only which nearby players get the packets; the entity is not moved
        // and its angles are unchanged.
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(slime, ReflectionUtils.toAngleByte(slime.ck())));
        PacketHelper.sendNearby(location, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Angles are read from the slime when called, so setYaw must come first for a new heading
        // to be visible.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(slime.ah(), ReflectionUtils.toAngleByte(slime.ck()), ReflectionUtils.toAngleByte(slime.dx()), false);
    }

    @Override
    public void playAnimation(int animationId)
    {
        // The NMS handler builds the packet from the id and this entity's id; broadcast is used,
        // not the world-scoped sender used for spawning.
        PacketHelper.broadcast(PacketManager.getNmsHandler().sendIntPacket(animationId, slime.ah()));
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Built once into lastPacket, shared with teleportInWorld; the id and the index 5 and 6
        // values are set only here.
        if(lastPacket == null)
        {
            // getModifier indexes the packet's fields by position, so these indices must fit this
            // server version's teleport packet layout.
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId); //Entity id
            lastPacket.getModifier().write(5, (byte)0); //Pitch
            lastPacket.getModifier().write(6, false); //On ground
        }

        // Rewritten on every call, so the packet follows the latest setPosition and setYaw.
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
        // Same lazy build as sendTeleportTo; the first of the two methods to run creates the
        // shared container.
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

        // Only players in the stored world receive it.
        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Updates stored coordinates only; a teleport or spawn packet must follow for players to
        // see the change.
        this.position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld(World world, int effectId)
    {
        // The world parameter hides the field, so the caller's world is what the handler receives;
        // the slime plays no part.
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
        // Typed as Object, so using it requires a cast to this version's EntitySlime.
        return slime;
    }

    @Override
    public void updatePose()
    {
        // Its result goes only to Log.debug; nothing is sent to players.
        Log.debug(slime.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // Position values come from the stored position, not the slime, so calling setPosition
        // before spawning moves where it appears.
        final PacketPlayOutSpawnEntity p1 = new PacketPlayOutSpawnEntity(
                slime.ah(),
                slime.cs(), this.position.x, this.position.y, this.position.z,
                slime.dx(),
                slime.dv(), slime.ag(), 0, slime.di(), slime.aZ);
        // Metadata comes from c() on the same object setSize writes to through al(), so a size set
        // earlier is included.
        PacketPlayOutEntityMetadata p2 = new PacketPlayOutEntityMetadata(slime.ah(), slime.al().c());
        return new Packet[]{p1, p2};
    }

}
