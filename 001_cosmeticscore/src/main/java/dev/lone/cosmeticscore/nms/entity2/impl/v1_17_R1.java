/*
 * Drives an armor stand shown to clients purely through packets, keeping its id, rotations, name
 * and data-watcher state on an NMS EntityArmorStand. The constructor also pulls the stand's
 * head-pose watcher entry out by reflection, so head pose can be changed and sent on its own.
 * Position lives in the inherited position field and goes straight into the spawn and teleport
 * packets without being written to the stand. Spawning sends spawn, metadata and an optional mount
 * packet, then teleport and rotation, so setters take effect on clients only once a send method
 * runs. The last* fields suppress rotation broadcasts when yaw has not changed, and the teleport
 * and metadata containers are built once and reused.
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
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_17_R1 extends AbstractArmorStand
{
    private final EntityArmorStand armorStand;
    /**
     * Slot/item pairs last set by setHelmet, empty until then; resendEquipment sends it even when
     * empty, while sendEquipmentTo skips that case.
     */
    List          equipment = new ArrayList();
    /**
     * One-element list holding poseItem; sendMetadataTo sends only this list, so that packet
     * carries the head pose and nothing else.
     */
    private final ImmutableList<DataWatcher.Item<?>> watchedItems;
    /**
     * Watcher entry found in the constructor; setHeadPose reads and writes through it.
     */
    private final DataWatcher.Item                   poseItem;
    /**
     * Lazily built ENTITY_METADATA container reused by sendMetadataTo.
     */
    private       PacketContainer                    metadataPacket;
    /**
     * Rotation values last broadcast; they start at 0, so a stand built with yaw 0 gets nothing
     * from broadcastRotationIn until its yaw changes.
     */
    private       float                              lastYaw;
    private       float                              lastHeadYaw;
    private       float                              lastPitch;

    public v1_17_R1(Entity entityFrom, Location l, boolean isMarker)
    {
        // Packets go to entityFrom's world, while the stand is created in l's world.
        world = entityFrom.getWorld();
        WorldServer nmsWorldServer = ((CraftWorld) l.getWorld()).getHandle();

        float yaw = l.getYaw();
        float pitch = l.getPitch();

        armorStand = new EntityArmorStand(nmsWorldServer, l.getX(), l.getY(), l.getZ());

        entityId = armorStand.getId();
        // Read back from the stand via getPositionVector fields b, c and d, so it holds the
        // coordinates the stand stored for l.
        position = new Position(armorStand.getPositionVector().b, armorStand.getPositionVector().c, armorStand.getPositionVector().d);

        // Yaw goes to both body and head rotation, pitch to X rotation.
        armorStand.setYRot(yaw);
        armorStand.setHeadRotation(yaw);
        armorStand.setXRot(pitch);

        // Marker, no-gravity and invisibility are data-watcher state, reaching clients through the
        // full metadata packet sent on spawn.
        armorStand.setMarker(isMarker);
        armorStand.setNoGravity(true);
        armorStand.setInvisible(true);

        // The head pose item is taken from the DataWatcher's internal item map, found by its field type
        Int2ObjectMap<DataWatcher.Item<?>> dataItems = (Int2ObjectMap<DataWatcher.Item<?>>) ReflectionUtils.getFieldValue(
            ReflectionUtils.getFieldByType(DataWatcher.class, Int2ObjectMap.class),
            armorStand.getDataWatcher()
        );
        // poseItem is the map entry at key EntityArmorStand.bH.a(), the same object the watcher
        // holds, so writes through it change the stand's own state.
        poseItem = dataItems.get(EntityArmorStand.bH.a());

        watchedItems = ImmutableList.of(poseItem);
    }

    @Override
    public float getHeadYaw()
    {
        // Returns body yaw from getYRot rather than head rotation; the setters keep the two equal.
        return armorStand.getYRot();
    }

    @Override
    public float getPitch()
    {
        return armorStand.getXRot();
    }

    @Override
    public void setYaw(float yaw)
    {
        armorStand.setYRot(yaw);
        armorStand.setHeadRotation(yaw);
    }

    @Override
    public void syncYawWith(Entity entity)
    {
        // Reads field aX of the living entity's handle; a non-living entity fails the
        // CraftLivingEntity cast with a ClassCastException.
        float yaw = ((CraftLivingEntity) entity).getHandle().aX;
        armorStand.setYRot(yaw);
        armorStand.setHeadRotation(yaw);
    }

    @Override
    public void setHeadPose(Player p, float x, float y, float z)
    {
        // Compares the Vector3f from poseItem.b() with the requested angles and returns when
        // equal; otherwise passes a new Vector3f to poseItem.a, sending nothing until the next
        // sendMetadataTo or spawn.
        Vector3f vector3f = (Vector3f) poseItem.b();
        if (vector3f.getX() == x && vector3f.getY() == y && vector3f.getZ() == z)
            return;

        poseItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void updateEntity(Entity cbEntity)
    {
        net.minecraft.world.entity.Entity nmsEntity = null;
        // A null entity leaves nmsEntity null, so no mount packet is built.
        if (cbEntity != null)
        {
            nmsEntity = ((CraftEntity) cbEntity).getHandle();
        }

        // Spawn goes first because teleport and rotation address the entity id it creates;
        // rotation is resent only if yaw changed since the last broadcast.
        PacketHelper.sendToWorld(world, createSpawnPackets(nmsEntity));
        teleportInWorld();
        broadcastRotationIn(world);
    }

    @Override
    public void spawnInWorld()
    {
        PacketHelper.sendToWorld(world, createSpawnPackets(null));
        teleportInWorld();
        broadcastRotationIn(world);
    }

    @Override
    public void destroy()
    {
        // Sent with broadcast rather than sendToWorld, so it reaches players regardless of world.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnFor(Entity entity)
    {
        // Sends no spawn packet, only a mount placing this stand on the entity for players near
        // it, so the stand must already be spawned for them.
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        Packet packet = (Packet) PacketManager.getNmsHandler().createMountPacket(nmsEntity, entityId);
        PacketHelper.sendNearby(entity.getLocation(), packet);
    }

    @Override
    public void spawnForPlayer(Player p, Entity entity)
    {
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (entity != null)
            nmsEntity = ((CraftEntity) entity).getHandle();

        // Same order as updateEntity but to one player, with teleport and rotation sent
        // unconditionally, bypassing the last* checks.
        PacketHelper.sendPackets(p, createSpawnPackets(nmsEntity));
        sendTeleportTo(p);
        sendRotationTo(p);
    }

    @Override
    public void hideFrom(Player p)
    {
        // Pairs with showTo per player: destroy removes the stand, and showTo respawns it without
        // a mount.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets(null));
        sendTeleportTo(player);
        sendRotationTo(player);
    }

    @Override
    public void setHelmet(ItemStack bukkitItem)
    {
        // Replaces the whole list with one entry for slot EnumItemSlot.f, the slot sendHelmetTo
        // and hideHelmetFrom also use, dropping earlier entries.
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
        // Leaves equipment untouched, so a later resendEquipment or sendEquipmentTo restores the
        // stored helmet.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId,
            List.of(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)))
        ));
    }

    @Override
    public void sendEquipmentTo(Player player)
    {
        // Nothing goes out before the first setHelmet.
        if (equipment.size() == 0)
            return;

        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, equipment));
    }

    @Override
    public void hideHelmetFrom(Player player)
    {
        // Sends AIR in that slot to one player, hiding the helmet without changing the stored
        // list.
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
        // Index 0 is written once; index 1 is rewritten with watchedItems on every call, so the
        // current pose value is sent but no other watcher entry is.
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
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // Takes the other entity's scoreboard display name and forces it visible, then broadcasts
        // metadata with the flag false, unlike the true used on spawn.
        armorStand.setCustomName(nmsEntity.getScoreboardDisplayName());
        armorStand.setCustomNameVisible(true);
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), false));
    }

    @Override
    public void setCustomNameVisible(boolean b)
    {
        // Only showing an already visible name is skipped; hiding always broadcasts, e.g. visible
        // with b false stores false and sends.
        if (armorStand.getCustomNameVisible() && b)
            return;

        armorStand.setCustomNameVisible(b);
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), false));
    }

    @Override
    public void broadcastRotation(Location l)
    {
        // Gated on body yaw alone; once yaw changed, the head packet built from getYRot always
        // goes out, and the look packet only when head rotation or pitch also differs from the
        // last sent values.
        if (armorStand.getYRot() == lastYaw)
            return;
        lastYaw = armorStand.getYRot();
        PacketPlayOutEntityHeadRotation headYawPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.getYRot()));
        PacketHelper.sendNearby(l, headYawPacket);

        if (armorStand.getHeadRotation() == lastHeadYaw && armorStand.getXRot() == lastPitch)
            return;
        lastHeadYaw = armorStand.getHeadRotation();
        lastPitch = armorStand.getXRot();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        PacketHelper.sendNearby(l, lookPacket);
    }

    @Override
    public void broadcastRotationIn(World world)
    {
        // Same gating as broadcastRotation, but sent to every player in the given world.
        if (armorStand.getYRot() == lastYaw)
            return;
        lastYaw = armorStand.getYRot();
        PacketPlayOutEntityHeadRotation headYawPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.getYRot()));
        PacketHelper.sendToWorld(world, headYawPacket);

        if (armorStand.getHeadRotation() == this.lastHeadYaw && armorStand.getXRot() == lastPitch)
            return;
        lastHeadYaw = armorStand.getHeadRotation();
        lastPitch = armorStand.getXRot();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        PacketHelper.sendToWorld(world, lookPacket);
    }

    @Override
    public void sendRotationTo(Player player)
    {
        // Both packets go out unconditionally and the last* caches stay untouched.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.getYRot())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Head rotation serves as yaw, both angles pass through toAngleByte, and onGround is
        // false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                armorStand.getId(),
                ReflectionUtils.toAngleByte(armorStand.getHeadRotation()),
                ReflectionUtils.toAngleByte(armorStand.getXRot()),
                false
        );
    }

    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Updates only cached state; clients see it after a teleport, rotation broadcast or
        // respawn.
        position.set(x, y, z);
        armorStand.setXRot(pitch);
        armorStand.setYRot(yaw);
        armorStand.setHeadRotation(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Feeds spawn and teleport packets directly; the stand's own coordinates are not changed.
        position.set(x, y, z);
    }

    @Override
    public void teleportInWorld()
    {
        // Built once and shared with sendTeleportTo: index 0 and 6 are fixed, while 1 to 5 are
        // rewritten each call, so the initial 0 at index 5 never goes out.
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
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.getHeadRotation()));
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.getXRot()));
        PacketHelper.sendContainerToWorld(world, teleportPacket, false);
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        // Same lazy build and rewrite as teleportInWorld, sent to one player.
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
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.getHeadRotation()));
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.getXRot()));
        PacketHelper.sendContainer(player, teleportPacket, false);
    }

    @Override
    public Object getHandle()
    {
        return armorStand;
    }

    private Packet[] createSpawnPackets(net.minecraft.world.entity.Entity nmsEntity)
    {
        // Coordinates come from the cached position, so setPosition changes show without moving
        // the stand; pitch, yaw, type, the data value 0 and velocity come from the stand.
        PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(
            armorStand.getId(),
            armorStand.getUniqueID(),
            position.x,
            position.y,
            position.z,
            armorStand.getXRot(),
            armorStand.getYRot(),
            armorStand.getEntityType(),
            0,
            armorStand.getMot()
        );

        // Flag true puts the whole data watcher in, so marker, invisibility, name and head pose
        // arrive with the spawn.
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(entityId, armorStand.getDataWatcher(), true);

        Packet[] finalPackets;
        // The mount packet goes last, after the packets that create the stand.
        if (nmsEntity != null)
        {
            Packet packet = (Packet) PacketManager.getNmsHandler().createMountPacket(nmsEntity, entityId);
            finalPackets = new Packet[]{packetPlayOutSpawnEntity, packetPlayOutEntityMetadata, packet};
        }
        else
        {
            finalPackets = new Packet[]{packetPlayOutSpawnEntity, packetPlayOutEntityMetadata};
        }

        return finalPackets;
    }
}
