/*
 * Shows a cosmetic to players as a client-side slime on the v1_20_R2 server build, using a server
 * slime object only as a source of id, rotation and metadata. Callers set the coordinates with
 * setPosition and the rotation with setYaw, then push that state out through spawn, rotation or
 * teleport packets. Teleports reuse one ProtocolLib container that both teleport methods share.
 * Animations are sent only to players that ViaVersionHelper does not flag as using the new
 * protocol. The slime size key is resolved once by reflection for all instances.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.entity.Player;

public class v1_20_R2 extends FakeEntity
{
    private final EntitySlime slime;
    /**
     * Shared by all instances. If it is left null after a failed lookup, setSize silently does
     * nothing.
     */
    static DataWatcherObject sizeWatcher = null;
    static {
        try
        {
            // Takes whatever DataWatcherObject-typed field getFieldByType finds as the size key.
            // The null target in getFieldValue below requires that field to be static.
            Field s = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // Forces a missing field into the catch block, so the failure is logged rather than
            // passed on as null.
            if(s == null) throw new NullPointerException();
            sizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(s, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }
    }

    /**
     * Casting to CraftWorld fails with ClassCastException unless the world belongs to this server
     * build.
     */
    public v1_20_R2(Location location)
    {
        this.world = location.getWorld();
        final WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        // The slime is never added to the world in this class; players only learn of it through
        // the packets built from it.
        this.slime = new EntitySlime(EntityTypes.aL, nmsWorld);
        this.position = new Position(location.getX(), location.getY(), location.getZ());
        // Kept so the teleport container carries the same ah() value that the spawn and destroy
        // packets use.
        this.entityId = slime.ah();

        slime.e(true);
        slime.t(true);
        slime.j(true);
        // Sets size 0 in the slime's metadata before any spawn packet is built, so that metadata
        // is sent with the first spawn.
        setSize(0);
        // Built once with the same ah() value as entityId, ready for later removal.
        destroyPacket = new PacketPlayOutEntityDestroy(slime.ah());
    }

    @Override
    public void setSize(int size)
    {
        // A failed static lookup makes this a no-op. A successful write is only seen in the next
        // spawn metadata.
        if(sizeWatcher != null)
        {
            slime.al().b(sizeWatcher, size);
        }
    }

    @Override
    public void setYaw(float yaw)
    {
        // Changes only the local slime object. Later rotation, teleport and spawn packets read the
        // slime, so that is when the change is sent.
        slime.r(yaw);
        slime.n(yaw);
        slime.o(yaw);
        slime.aV = yaw;
        slime.N = yaw;
        slime.aX = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        // Always targets the constructor's world, because setPosition only changes coordinates.
        PacketHelper.sendToWorld(world, createSpawnPackets());
    }

    @Override
    public void updateRotation(Location location)
    {
        // The head rotation goes before the look packet, and both use one angle byte. Who receives
        // them depends on the location argument, not the stored position.
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(slime, ReflectionUtils.toAngleByte(slime.co())));
        PacketHelper.sendNearby(location, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(slime.ah(), ReflectionUtils.toAngleByte(slime.co()), ReflectionUtils.toAngleByte(slime.dD()), false);
    }

    @Override
    public void playAnimation(int animationId)
    {
        // The handler returns the packet object for the animation id and entity id; the loop below
        // decides who receives it.
        final Object packet = PacketManager.getNmsHandler().sendIntPacket(animationId, slime.ah());
        for (Player o : Bukkit.getOnlinePlayers())
        {
            // Players flagged by isNewProtocol are skipped, so only the remaining online players
            // get the animation.
            if(!ViaVersionHelper.isNewProtocol(o)) {
                PacketHelper.sendRawPacket(o, packet);
            }
        }
    }

    @Override
    public void showTo(Player player)
    {
        // Same spawn and metadata pair as spawnInWorld, sent to one player.
        PacketHelper.sendPackets(player, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Lazily created and shared with teleportInWorld. The entity id, index 5 and index 6 are
        // fixed here once, and each call rewrites indices 1 to 4.
        if(lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId); //Entity id
            lastPacket.getModifier().write(5, (byte)0); //Pitch
            lastPacket.getModifier().write(6, false); //On ground
        }

        // Coordinates are read from the stored position, so setPosition has to come first.
        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        // The angle is read from the slime again on each call.
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.co()));

        PacketHelper.sendContainer(player, lastPacket, false);
    }

    /**
     * This uses protocollib to send it to all the players in the world
     */
    @Override
    public void teleportInWorld()
    {
        // Same initialisation as in sendTeleportTo; whichever of the two runs first builds the
        // container.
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
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(slime.co()));

        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Local only; players see the change on the next teleport or spawn.
        this.position.set(x, y, z);
    }

    @Override
    public void clearEffectInWorld(World world, int effectId)
    {
        // Forwarded unchanged to the NMS handler.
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
        // Exposes the backing slime as Object to fit the FakeEntity signature.
        return slime;
    }

    @Override
    public void updatePose()
    {
        // Just logs the result of this pose query.
        Log.debug(slime.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // Position comes from the stored Position, not from the slime, whose coordinates are never
        // set here. The 0 argument is fixed.
        final PacketPlayOutSpawnEntity p1 = new PacketPlayOutSpawnEntity(
                slime.ah(),
                slime.cv(), this.position.x, this.position.y, this.position.z,
                slime.dD(),
                slime.dB(), slime.ag(), 0, slime.do_(), slime.aW);
        // Full metadata, including any size from setSize. It follows the spawn packet, so the id
        // is known to the client first.
        PacketPlayOutEntityMetadata p2 = new PacketPlayOutEntityMetadata(slime.ah(), slime.al().c());
        return new Packet[]{p1, p2};
    }
}
