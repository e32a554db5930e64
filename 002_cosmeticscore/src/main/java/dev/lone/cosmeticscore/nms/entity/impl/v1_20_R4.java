/*
 * Keeps a slime entity in memory and shows it through packets. Its own Position object, not the
 * entity's coordinates, is the source for the spawn and teleport packets. setPosition only updates
 * that Position, and viewers see the move after teleportInWorld or sendTeleportTo. Both teleport
 * methods reuse one ProtocolLib container cached in lastPacket and rewrite only the coordinates
 * and yaw on each call. playAnimation sends a packet built by the PacketManager handler to online
 * players whom ViaVersionHelper does not report as using the new protocol.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.entity.Player;

public class v1_20_R4 extends FakeEntity
{
    /**
     * This class never adds the slime to the world; viewers see it only through packets built from
     * it.
     */
    private final EntitySlime entity;

    // Slime size data watcher, looked up by its type since the field name is obfuscated
    static DataWatcherObject sizeWatcher = null;
    static
    {
        Field field;
        try {
            // Called without an index argument. A null result becomes an exception so that the
            // catch logs it.
            if ((field = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class)) == null)
                throw new NullPointerException();
            sizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }catch (Exception e) {
            // Only logged, so sizeWatcher stays null and setSize does nothing.
            Log.error("Error getting SIZE field of Slime entity.", e);
        }
    }

    public v1_20_R4(Location location)
    {
        world = location.getWorld();
        WorldServer w = ((CraftWorld) location.getWorld()).getHandle();

        entity = new EntitySlime(EntityTypes.aP, w);

        // Kept apart from the entity's own coordinates, which this class never changes. The spawn
        // and teleport packets read this object instead.
        position = new Position(location.getX(), location.getY(), location.getZ());
        entityId = entity.al();
        entity.f(true);
        entity.t(true);
        entity.k(true);

        // Runs after the static block, so a size of 0 is written unless the key lookup failed.
        setSize(0);

        // Built once for the fixed entity id and kept in the inherited destroyPacket, so it can be
        // reused for every removal.
        destroyPacket = new PacketPlayOutEntityDestroy(entity.al());
    }

    @Override
    public void setSize(int size)
    {
        // The null check turns this into a no-op when the static lookup failed. The int is stored
        // as given.
        if(sizeWatcher != null)
            entity.ap().a(sizeWatcher, size);
    }

    @Override
    public void setYaw(float yaw)
    {
        // Writes the same angle into every rotation setter and field. The look, teleport and spawn
        // packets later read cs(), dH() and ba from the entity.
        entity.r(yaw);
        entity.n(yaw);
        entity.o(yaw);
        entity.aZ = yaw;
        entity.O = yaw;
        entity.bb = yaw;
    }

    @Override
    public void spawnInWorld()
    {
        // Uses the world captured at construction; every receiver gets the spawn packet, then the
        // metadata.
        PacketHelper.sendToWorld(world, createSpawnPackets());
    }

    @Override
    public void updateRotation(Location l)
    {
        // l only selects the nearby receivers. The angles come from the entity's state as set by
        // setYaw.
        PacketHelper.sendNearby(l, new PacketPlayOutEntityHeadRotation(entity, ReflectionUtils.toAngleByte(entity.cs())));
        PacketHelper.sendNearby(l, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
        // false is the packet's on-ground flag. Pitch is read from dH(), the same value the spawn
        // packet uses.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                entity.al(),
                ReflectionUtils.toAngleByte(entity.cs()),
                ReflectionUtils.toAngleByte(entity.dH()),
                false);
    }

    @Override
    public void playAnimation(int entityID)
    {
        // Built once from the given id and this slime's id, then sent to each online player not
        // reported as using the new protocol. Other players receive nothing.
        Object packet = PacketManager.getNmsHandler().sendIntPacket(entityID, entity.al());

        for (Player pl : Bukkit.getOnlinePlayers())
            if(!ViaVersionHelper.isNewProtocol(pl))
                PacketHelper.sendRawPacket(pl, packet);
    }

    @Override
    public void showTo(Player p)
    {
        PacketHelper.sendPackets(p, createSpawnPackets());
    }

    @Override
    public void sendTeleportTo(Player p)
    {
        // Created on first use and cached in lastPacket. Fields 0, 5 and 6 are fixed after that
        // first build, while fields 1 to 4 are rewritten on every call.
        if(lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId); // entityId
            lastPacket.getModifier().write(5, (byte) 0); // pitch
            lastPacket.getModifier().write(6, false);
        }
        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(entity.cs())); // yaw
        PacketHelper.sendContainer(p, lastPacket, false);
    }

    @Override
    public void teleportInWorld()
    {
        // Shares lastPacket with sendTeleportTo, so either method may create it and both then
        // mutate the same container.
        if(lastPacket == null)
        {
            lastPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            lastPacket.getModifier().write(0, entityId); // entityId
            lastPacket.getModifier().write(5, (byte) 0); // pitch
            lastPacket.getModifier().write(6, false);
        }
        lastPacket.getModifier().write(1, position.x);
        lastPacket.getModifier().write(2, position.y);
        lastPacket.getModifier().write(3, position.z);
        lastPacket.getModifier().write(4, ReflectionUtils.toAngleByte(entity.cs())); // yaw
        PacketHelper.sendContainerToWorld(world, lastPacket, false);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Updates only the stored Position; no packet goes out until a teleport method runs.
        position.set(x,y,z);
    }

    @Override
    public void clearEffectInWorld(World world, int eId)
    {
        // Delegates entirely to the version handler; this slime's state plays no part.
        PacketManager.getNmsHandler().clearEffectInWorld(world, eId);
    }

    @Override
    public void clearEffectFor(Player p, int eId)
    {
        PacketManager.getNmsHandler().clearEffectFor(p, eId);
    }

    @Override
    public Object getHandle() {
        return entity;
    }

    @Override
    public void updatePose()
    {
        // Only logs the result of a(EntityPose.a); nothing is changed or sent.
        Log.debug(entity.a(EntityPose.a));
    }

    private Packet[] createSpawnPackets()
    {
        // Coordinates come from position; rotation and the remaining values come from the entity.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(
                entity.al(),
                entity.cz(),
                position.x,
                position.y,
                position.z,
                entity.dH(),
                entity.dF(),
                entity.ak(),
                0,
                entity.ds(),
                entity.ba
        );
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entity.al(), entity.ap().c());

        // No player info packet is needed for a slime. Metadata follows the spawn so that it
        // targets an existing entity.
        return new Packet[]{spawnPacket, metadataPacket};
    }

}
