/*
 * Represents a cosmetic armor stand on servers built against the v1_18_R2 CraftBukkit classes. It
 * creates an EntityArmorStand object whose id, UUID, data watcher and angles feed packets that
 * PacketHelper sends to one player, to players near a location, to a whole world, or to everyone.
 * The constructor fixes entityId and position, which every packet builder reads. setPosition,
 * setYaw, setHeadPose and setPositionAndRotation change only local state, so clients see the
 * change on the next teleport, rotation or metadata send. The spawn and show methods send spawn
 * and metadata packets first, then teleport and rotation, so the entity exists on the client
 * before packets that refer to its id.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vector3f;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcher.Item;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_18_R2 extends AbstractArmorStand
{
    /**
     * NMS armor stand object behind every packet built here; getHandle hands it out.
     */
    private final EntityArmorStand armorStand;
    /**
     * Raw list of slot/item pairs last set by setHelmet. It is empty until then, which makes
     * sendEquipmentTo skip sending, while resendEquipment still sends it.
     */
    List equipment = new ArrayList();
    /**
     * Single-element list holding poseItem. sendMetadataTo writes this list as the metadata
     * payload, so only the head pose entry goes out.
     */
    private final ImmutableList<Item<?>> watchedItems;
    /**
     * Data watcher entry stored under the key from EntityArmorStand.bH.a(). setHeadPose passes new
     * poses to it, and watchedItems holds the same object.
     */
    private final Item poseItem;
    /**
     * ProtocolLib ENTITY_METADATA container built on first use. The entity id is written once and
     * the item list on every send.
     */
    private PacketContainer metadataPacket;
    /**
     * lastYaw, lastHeadYaw and lastPitch hold the values last sent by the rotation broadcasts.
     * They start at 0.0f, so a stand whose dn() is 0.0 sends no head rotation packet on the first
     * broadcast.
     */
    private float lastYaw;
    private float lastHeadYaw;
    private float lastPitch;

    /**
     * The new EntityArmorStand is placed in the Location's world at its coordinates and angles.
     * Packets, however, go to entityFrom's world even if l names another world.
     */
    public v1_18_R2(Entity entityFrom, Location l, boolean isMarker)
    {
        world = entityFrom.getWorld();
        WorldServer nmsWorldServer = ((CraftWorld) l.getWorld()).getHandle();

        float yaw = l.getYaw();
        float pitch = l.getPitch();

        armorStand = new EntityArmorStand(nmsWorldServer, l.getX(), l.getY(), l.getZ());

        // The id from ae() becomes entityId, which every packet in this class addresses.
        entityId = armorStand.ae();

        // position is read back from the stand rather than from l. Afterwards, within this class,
        // it changes only through setPosition and setPositionAndRotation.
        position = new Position(armorStand.cV().b, armorStand.cV().c, armorStand.cV().d);

        // Yaw is passed to both o and l; setYaw, syncYawWith and setPositionAndRotation repeat
        // this same pair of calls.
        armorStand.o(yaw);
        armorStand.l(yaw);
        armorStand.p(pitch);

        // isMarker goes to t, while e and j are always given true.
        armorStand.t(isMarker);
        armorStand.e(true);
        armorStand.j(true);

        // The head pose item is taken from the DataWatcher's internal item map, found by its field type
        Int2ObjectMap<Item<?>> dataItems = (Int2ObjectMap<Item<?>>) ReflectionUtils.getFieldValue(
            ReflectionUtils.getFieldByType(DataWatcher.class, Int2ObjectMap.class),
            armorStand.ai()
        );
        // The DataWatcher's Int2ObjectMap is found by its field type through reflection. A null
        // result for this key would make setHeadPose fail on its first call, since poseItem.b() is
        // dereferenced there.
        poseItem = dataItems.get(EntityArmorStand.bH.a());

        watchedItems = ImmutableList.of(poseItem);
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.dn();
    }

    @Override
    public float getPitch()
    {
        return armorStand.do_();
    }

    @Override
    public void setYaw(float yaw)
    {
        armorStand.o(yaw);
        armorStand.l(yaw);
    }

    @Override
    public void syncYawWith(Entity entity)
    {
        // The cast requires a CraftLivingEntity; any other entity throws ClassCastException. The
        // aX field of its handle is then applied exactly as setYaw applies a yaw.
        float yaw = ((CraftLivingEntity) entity).getHandle().aX;
        armorStand.o(yaw);
        armorStand.l(yaw);
    }

    @Override
    public void setHeadPose(Player p, float x, float y, float z)
    {
        // Skips the write when all three components equal the current pose. For example, current
        // (0,0,0) with a request of (0,0,0) leaves the entry untouched, while (10,0,0) replaces
        // it.
        Vector3f vector3f = (Vector3f) poseItem.b();
        if (vector3f.b() == x && vector3f.c() == y && vector3f.d() == z)
            return;

        poseItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void updateEntity(Entity cbEntity)
    {
        // With a non-null cbEntity, the spawn packets include a mount packet that puts this stand
        // on that entity; with null, only spawn and metadata go out. Teleport and rotation then
        // follow to the whole world.
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (cbEntity != null)
        {
            nmsEntity = ((CraftEntity) cbEntity).getHandle();
        }

        PacketHelper.sendToWorld(world, createSpawnPackets(nmsEntity));
        teleportInWorld();
        broadcastRotationIn(world);
    }

    @Override
    public void spawnInWorld()
    {
        // Same sequence as updateEntity with no mount packet.
        PacketHelper.sendToWorld(world, createSpawnPackets(null));
        teleportInWorld();
        broadcastRotationIn(world);
    }

    @Override
    public void destroy()
    {
        // Sent through PacketHelper.broadcast, so it reaches every player rather than only world.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnFor(Entity entity)
    {
        // Only a mount packet is sent, with entity as vehicle and this stand's id as passenger, to
        // players near the entity. The stand must already be spawned on those clients.
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        Packet packet = (Packet) PacketManager.getNmsHandler().createMountPacket(nmsEntity, entityId);
        PacketHelper.sendNearby(entity.getLocation(), packet);
    }

    @Override
    public void spawnForPlayer(Player p, Entity entity)
    {
        // Per-player counterpart of updateEntity: spawn, metadata and the optional mount go to p,
        // then teleport and rotation go to p only.
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (entity != null)
            nmsEntity = ((CraftEntity) entity).getHandle();

        PacketHelper.sendPackets(p, createSpawnPackets(nmsEntity));
        sendTeleportTo(p);
        sendRotationTo(p);
    }

    @Override
    public void hideFrom(Player p)
    {
        // Only p loses the stand; other viewers keep it.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void showTo(Player player)
    {
        // Rotation here goes through sendRotationTo, which ignores and does not update the
        // last-sent fields.
        PacketHelper.sendPackets(player, createSpawnPackets(null));
        sendTeleportTo(player);
        sendRotationTo(player);
    }

    @Override
    public void setHelmet(ItemStack bukkitItem)
    {
        // Replaces the stored equipment with one pair for slot EnumItemSlot.f holding an NMS copy
        // of bukkitItem, then sends it to the world. resendEquipment and sendEquipmentTo later
        // reuse this list.
        equipment = List.of(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)));
        PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(entityId, equipment);
        PacketHelper.sendToWorld(world, equipmentPacket);
    }

    @Override
    public void resendEquipment()
    {
        PacketPlayOutEntityEquipment equipmentPacket = new PacketPlayOutEntityEquipment(entityId, equipment);
        PacketHelper.sendToWorld(world, equipmentPacket);
    }

    @Override
    public void sendHelmetTo(Player player, ItemStack bukkitItem)
    {
        // One-off packet to player that leaves the stored equipment untouched, so a later
        // resendEquipment restores the stored item.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId,
            List.of(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)))
        ));
    }

    @Override
    public void sendEquipmentTo(Player player)
    {
        // Nothing is sent before setHelmet has been called.
        if (equipment.size() == 0)
            return;

        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, equipment));
    }

    @Override
    public void hideHelmetFrom(Player player)
    {
        // Sends AIR in slot EnumItemSlot.f to one player only. The stored equipment is unchanged,
        // so sendEquipmentTo can restore it.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId,
            List.of(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))))
        ));
    }

    @Override
    public void mountFor(Player player, int passengerId)
    {
        // Mounts the given entity id onto this armor stand for the player
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().createMountPacket(armorStand, passengerId));
    }

    @Override
    public void sendMetadataTo(Player player)
    {
        // The container is reused across calls. Field 1 is overwritten every time with
        // watchedItems, so it carries the pose from the latest setHeadPose.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        metadataPacket.getModifier().write(1, watchedItems);
        PacketHelper.sendContainer(player, metadataPacket, false);
    }

    @Override
    public void setCustomNameFrom(Entity entity)
    {
        // Copies the name from the entity's handle, then broadcasts to everyone a metadata packet
        // built from the stand's DataWatcher.
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        armorStand.a(nmsEntity.C_()); //setCustomName
        armorStand.n(true); //setCustomNameVisible
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false));
    }

    @Override
    public void setCustomNameVisible(boolean b)
    {
        // Returns early only when visibility is already on and on is requested; a request to hide
        // always proceeds and is broadcast.
        if (armorStand.cr() && b)//CustomNameVisible
            return;

        armorStand.n(b);//setCustomNameVisible
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false));
    }

    @Override
    public void broadcastRotation(Location l)
    {
        // Change detection has two stages. Nothing is sent when dn() matches lastYaw; otherwise
        // the head packet goes near l, and the look packet follows only if ce() or do_() changed.
        // For example, with lastYaw 0, dn() 45 and ce() and do_() unchanged, only the head packet
        // is sent.
        if (armorStand.dn() == lastYaw)
            return;
        lastYaw = armorStand.dn();
        PacketPlayOutEntityHeadRotation headYawPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dn()));
        PacketHelper.sendNearby(l, headYawPacket);

        if (armorStand.ce() == lastHeadYaw && armorStand.do_() == lastPitch)
            return;
        lastHeadYaw = armorStand.ce();
        lastPitch = armorStand.do_();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        PacketHelper.sendNearby(l, lookPacket);
    }

    @Override
    public void broadcastRotationIn(World world)
    {
        // Same logic as broadcastRotation, sent to every player in world. Both methods share the
        // last-sent fields, so a send through one suppresses an equal send through the other.
        if (armorStand.dn() == lastYaw)
            return;
        lastYaw = armorStand.dn();
        PacketPlayOutEntityHeadRotation headYawPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dn()));
        PacketHelper.sendToWorld(world, headYawPacket);

        if (armorStand.ce() == this.lastHeadYaw && armorStand.do_() == lastPitch)
            return;
        lastHeadYaw = armorStand.ce();
        lastPitch = armorStand.do_();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        PacketHelper.sendToWorld(world, lookPacket);
    }

    @Override
    public void sendRotationTo(Player player)
    {
        // Unconditional: sends both packets regardless of the last-sent fields and does not update
        // them.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dn())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Built from the id plus ce() and do_() converted with toAngleByte, with false as the last
        // argument; used by all three rotation senders.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
            armorStand.ae(),//getId
            ReflectionUtils.toAngleByte(armorStand.ce()), //getHeadRotation
            ReflectionUtils.toAngleByte(armorStand.do_()),//getXRot
            false
        );
    }

    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Local state only; clients see it after teleportInWorld or sendTeleportTo. Note that
        // pitch comes before yaw in the parameters.
        position.set(x, y, z);
        armorStand.p(pitch);
        armorStand.o(yaw);
        armorStand.l(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Position only; the angles stay as they were.
        position.set(x, y, z);
    }

    @Override
    public void teleportInWorld()
    {
        // The inherited teleportPacket is created on first use and shared with sendTeleportTo.
        // Fields 0 and 6 are written once, and fields 1 to 5 on every call from position and the
        // stand's angles.
        if (teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId);
            teleportPacket.getModifier().write(5, (byte) 0);
            teleportPacket.getModifier().write(6, false);
        }

        teleportPacket.getModifier().write(1, position.x);
        teleportPacket.getModifier().write(2, position.y);
        teleportPacket.getModifier().write(3, position.z);
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.ce())); //getHeadRotation
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.do_())); //getXRot
        PacketHelper.sendContainerToWorld(world, teleportPacket, false);
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Same container and field writes as teleportInWorld, sent to one player; whichever of the
        // two runs first creates the container.
        if (teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId);
            teleportPacket.getModifier().write(5, (byte) 0);
            teleportPacket.getModifier().write(6, false);
        }

        teleportPacket.getModifier().write(1, position.x);
        teleportPacket.getModifier().write(2, position.y);
        teleportPacket.getModifier().write(3, position.z);
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.ce())); //getHeadRotation
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.do_())); //getXRot
        PacketHelper.sendContainer(player, teleportPacket, false);
    }

    @Override
    public Object getHandle()
    {
        return armorStand;
    }

    private Packet[] createSpawnPackets(net.minecraft.world.entity.Entity nmsEntity)
    {
        // Coordinates come from position, not the stand, so a setPosition before spawning shows up
        // in fresh spawns.
        PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(
            armorStand.ae(),//getId
            armorStand.cm(),//getUniqueID
            position.x,
            position.y,
            position.z,
            armorStand.do_(), //getXRot
            armorStand.dn(),  //getYRot
            armorStand.ad(),// getEntityType()
            0,
            armorStand.da()//getMot
        );

        // Carries the stand's DataWatcher with true as the third argument, unlike the false used
        // by the custom-name broadcasts.
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(entityId, armorStand.ai(), true); //getDataWatcher

        Packet[] finalPackets;
        // The mount packet goes last, after the spawn packet that creates the id it names;
        // nmsEntity is the vehicle and entityId the passenger.
        if (nmsEntity != null)
        {
            Packet packet = (Packet) PacketManager.getNmsHandler().createMountPacket(nmsEntity, entityId);
            finalPackets = new Packet[]{packetPlayOutSpawnEntity, packetPlayOutEntityMetadata, packet};
        }
        else
            finalPackets = new Packet[]{packetPlayOutSpawnEntity, packetPlayOutEntityMetadata};

        return finalPackets;
    }
}
