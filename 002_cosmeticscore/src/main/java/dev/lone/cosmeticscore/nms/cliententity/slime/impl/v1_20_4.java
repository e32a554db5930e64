/*
 * Shows a slime to players purely through packets for one server build. A server slime object
 * serves as the source of the entity id, synced data and rotation, and a separate tracked position
 * holds the coordinates. The constructor fixes the id, position, size and destroy packet. After
 * that, moveTo, setSize and setYaw only change state, and clients see the changes when sendSpawn,
 * showTo, sendRotation or a teleport method turns that state into packets. Mount packets are
 * filtered per player by Protocol.hasNewRideOffset, and the size key is resolved once per class
 * load and shared by every instance.
 */
package dev.lone.cosmeticscore.nms.cliententity.slime.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.hooks.viaversion.Protocol;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.cliententity.slime.ClientSlime;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;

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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.entity.Player;

public class v1_20_4 extends ClientSlime
{
    /**
     * Server slime object that every packet built here draws its id, synced data and angles from.
     */
    private final EntitySlime entity;

    // Slime size data watcher, looked up by its type since the field name is obfuscated
    static DataWatcherObject sizeWatcher = null;
    /**
     * Runs once at class load, ahead of any constructor, so setSize sees the final value. A
     * missing field becomes an exception so it is logged together with the cause. sizeWatcher then
     * stays null, sizing does nothing and the class still loads. The field is read with a null
     * instance, so it must be static.
     */
    static
    {
        Field field;
        try {
            if ((field = Nms.findFieldByType(EntitySlime.class, DataWatcherObject.class)) == null)
                throw new NullPointerException();
            sizeWatcher = (DataWatcherObject) Nms.getFieldValue(field, null);
        }catch (Exception e) {
            ErrorLogger.error("Error getting SIZE field of Slime entity.", e);
        }
    }

    public v1_20_4(Location location)
    {
        world = location.getWorld();
        // The cast requires the location's world to belong to this server build.
        WorldServer w = ((CraftWorld) location.getWorld()).getHandle();

        entity = new EntitySlime(EntityTypes.aM, w);

        position = new Position(location.getX(), location.getY(), location.getZ());
        // The id is read only after the entity exists, and the same id feeds entityId and
        // destroyPacket.
        entityId = entity.aj();
        entity.e(true);
        entity.t(true);
        entity.j(true);

        // Every instance starts at size 0, which is a no-op when no size key was found.
        setSize(0);

        // Built once and reused for the life of the instance.
        destroyPacket = new PacketPlayOutEntityDestroy(entity.aj());
    }

    @Override
    public void setSize(int size)
    {
        // Sends nothing. The value lands in the an() object that createSpawnPackets reads metadata
        // from, so clients see a new size only when spawn packets go out again.
        if(sizeWatcher != null)
            entity.an().b(sizeWatcher, size);
    }

    @Override
    public void setYaw(float yaw)
    {
        // Only the entity object is updated. The next rotation or teleport packet reads the yaw
        // back through cp().
        entity.r(yaw);
        entity.n(yaw);
        entity.o(yaw);
        entity.aV = yaw;
        entity.N = yaw;
        entity.aX = yaw;
    }

    @Override
    public void sendSpawn()
    {
        // Spawn and metadata go to this instance's viewers in its world, as Packets.sendToWorld
        // chooses them.
        Packets.sendToWorld(world, viewers, createSpawnPackets());
    }

    @Override
    public void sendRotation(Location l)
    {
        // Goes to players near l, not to the viewers set. Head rotation is sent before the look
        // packet, and both angles are converted with Nms.toNmsAngle.
        Packets.sendNearby(l, new PacketPlayOutEntityHeadRotation(entity, Nms.toNmsAngle(entity.cp())));
        Packets.sendNearby(l, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
        // Look packet for this slime's id, with cp() and dE() each scaled by Nms.toNmsAngle.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                entity.aj(),
                Nms.toNmsAngle(entity.cp()),
                Nms.toNmsAngle(entity.dE()),
                false);
    }

    @Override
    public void sendMount(int entityID)
    {
        // The packet is built once and sent raw only to online players for whom
        // Protocol.hasNewRideOffset is false. Players for whom it is true receive no mount packet
        // from this method.
        Object packet = EntityUtil.getInstance().createMountPacket(false, entityID, entity.aj());

        for (Player pl : Bukkit.getOnlinePlayers())
            if(!Protocol.hasNewRideOffset(pl))
                Packets.sendRaw(pl, packet);
    }

    @Override
    public void showTo(Player p)
    {
        // Same spawn and metadata pair as sendSpawn, sent to a single player.
        Packets.send(p, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player p)
    {
        // Lazily created container shared with sendTeleportToViewers. Fields 0, 5 and 6 are set
        // once, and fields 1 to 4 are overwritten on each call, so every send carries the current
        // moveTo position and the yaw from setYaw.
        if(teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId); // entityId
            teleportPacket.getModifier().write(5, (byte) 0); // pitch
            teleportPacket.getModifier().write(6, false);
        }
        teleportPacket.getModifier().write(1, position.x);
        teleportPacket.getModifier().write(2, position.y);
        teleportPacket.getModifier().write(3, position.z);
        teleportPacket.getModifier().write(4, Nms.toNmsAngle(entity.cp())); // yaw
        Packets.sendContainer(p, teleportPacket, false);
    }

    @Override
    public void sendTeleportToViewers()
    {
        if(teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId); // entityId
            teleportPacket.getModifier().write(5, (byte) 0); // pitch
            teleportPacket.getModifier().write(6, false);
        }
        teleportPacket.getModifier().write(1, position.x);
        teleportPacket.getModifier().write(2, position.y);
        teleportPacket.getModifier().write(3, position.z);
        teleportPacket.getModifier().write(4, Nms.toNmsAngle(entity.cp())); // yaw
        // Same contents as sendTeleportTo, delivered through Packets.sendContainerToWorld to this
        // instance's world.
        Packets.sendContainerToWorld(world, teleportPacket, false);
    }

    @Override
    public void moveTo(double x, double y, double z)
    {
        // Updates the tracked position only; nothing is sent until a teleport or spawn.
        position.set(x,y,z);
    }

    @Override
    public void addToWorld(World world, int eId)
    {
        // Uses the caller's eId rather than this slime's id; the world parameter hides the
        // inherited field.
        EntityUtil.getInstance().addToWorld(world, eId);
    }

    @Override
    public void addViewer(Player p, int eId)
    {
        EntityUtil.getInstance().addViewer(p, eId);
    }

    @Override
    public Object getHandle() {
        // Callers must cast the result to this build's EntitySlime.
        return entity;
    }

    @Override
    public void logPose()
    {
        ErrorLogger.log(entity.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // Spawn precedes metadata so clients know the entity before its data arrives. Coordinates
        // come from the tracked position rather than the server object, and the metadata is read
        // from the an() object that setSize writes into.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(
                entity.aj(),
                entity.cw(),
                position.x,
                position.y,
                position.z,
                entity.dE(),
                entity.dC(),
                entity.ai(),
                0,
                entity.dp(),
                entity.aW
        );
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entity.aj(), entity.an().c());

        return new Packet[]{spawnPacket, metadataPacket};
    }

}
