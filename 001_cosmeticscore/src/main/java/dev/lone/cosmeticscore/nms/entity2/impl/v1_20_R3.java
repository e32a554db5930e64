/*
 * Drives an armor stand that clients only see through packets. The constructor builds an
 * EntityArmorStand that holds the id, rotation and metadata, but nothing here adds it to the
 * level, so every visible change comes from packets built from its state. createSpawnBundle groups
 * spawn, metadata and an optional mount, and the result is sent to a world, to one player or to
 * nearby players. Equipment is cached as two packets, one for older and one for newer client
 * protocols, and each player gets one of them based on ViaVersionHelper. Rotation broadcasts
 * compare against the last values sent and skip sending when nothing changed.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vector3f;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_R3 extends AbstractArmorStand {
    /**
     * Source of every packet field except position. Rotation and metadata are written to it, and
     * the packets read it back.
     */
    private final EntityArmorStand armorStand;
    /**
     * Holds exactly one element, headRotationItem, and is what sendMetadataTo hands to
     * toDataValues.
     */
    private final ImmutableList         rotationItems;
    /**
     * The live item object taken from the data watcher's own map, so a write in setHeadPose
     * changes the armor stand's metadata and not a copy.
     */
    private final DataWatcher.Item    headRotationItem;
    /**
     * ProtocolLib container created on the first sendMetadataTo call and reused afterwards; only
     * its value list is rewritten on each send.
     */
    private PacketContainer               metadataPacket;
    /**
     * These are the last head yaw, pitch and yaw sent. All three start at 0, so a head yaw of
     * exactly 0 never passes the first check in broadcastRotation.
     */
    private float lastHeadYaw;
    private float lastPitch;
    private float lastYaw;
    /**
     * Sent to clients on the older protocol; equipmentPacketAlt goes to clients on the newer one
     * (see sendPacketForPlayer).
     */
    private PacketPlayOutEntityEquipment equipmentPacket;
    private PacketPlayOutEntityEquipment    equipmentPacketAlt;
    /**
     * Built once with air in slot f and sent only by hideHelmetFrom.
     */
    private PacketPlayOutEntityEquipment    clearEquipmentPacket;

    public v1_20_R3(Entity entity, Location location, boolean marker) {
        // Packets go to the entity's world, while the armor stand object is created in the
        // location's world.
        world = entity.getWorld();
        WorldServer level = ((CraftWorld)location.getWorld()).getHandle();
        final float yaw = location.getYaw();
        final float pitch = location.getPitch();
        armorStand = new EntityArmorStand(level, location.getX(), location.getY(), location.getZ());
        entityId = armorStand.aj();
        // Copies the coordinates out of dk() once. After this, setPosition and
        // setPositionAndRotation change only this copy, and the spawn and teleport packets read
        // from it.
        position = new Position(armorStand.dk().c, armorStand.dk().d, armorStand.dk().e);

        //Setup armor stand
        armorStand.r(yaw);
        armorStand.n(yaw);
        armorStand.s(pitch);
        armorStand.u(marker);
        armorStand.e(true);
        armorStand.j(true);


        // Reflection pulls the watcher's Int2ObjectMap out of an() because the item objects
        // themselves are needed, not only their values.
        final var map = (Int2ObjectMap<?>) ReflectionUtils.getFieldValue(
                ReflectionUtils.getFieldByType(DataWatcher.class, Int2ObjectMap.class), armorStand.an());
        {
            headRotationItem = (DataWatcher.Item) map.get(EntityArmorStand.bD.a());

            rotationItems = ImmutableList.of(headRotationItem);
        }

        {
            // The three packets start with air in slot f, so resendEquipment or sendEquipmentTo
            // before any helmet call shows an empty slot.
            clearEquipmentPacket = new PacketPlayOutEntityEquipment(
                    entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                    EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));
        }
        {
            equipmentPacket = new PacketPlayOutEntityEquipment(
                    entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                    EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));

            equipmentPacketAlt = new PacketPlayOutEntityEquipment(
                    entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                    EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));
        }
    }

    @Override public float getHeadYaw() {
        return armorStand.dC();
    }

    @Override public float getPitch() {
        return armorStand.dE();
    }

    @Override public void setYaw(float yaw) {
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void syncYawWith(Entity entity) {

        // Reads field aU from the living handle; an entity that is not a CraftLivingEntity makes
        // the cast throw ClassCastException.
        final float headYaw = ((CraftLivingEntity) entity).getHandle().aU;
        armorStand.r(headYaw);
        armorStand.n(headYaw);
    }

    @Override
    public void setHeadPose(Player player, float x, float y, float z) {
        final Vector3f old = (Vector3f) headRotationItem.b();
        // The player argument is unused. Only the shared item changes, so the new pose reaches
        // clients only through a later metadata send such as sendMetadataTo or a spawn bundle.
        if (old.b() == x && old.c() == y && old.d() == z) return;
        headRotationItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void updateEntity(Entity passenger) {
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (passenger != null) {
            nmsEntity = ((CraftEntity) passenger).getHandle();
        }
        // A null passenger leaves the mount packet out of the bundle.
        PacketHelper.sendToWorld(world, createSpawnBundle(nmsEntity));
    }

    @Override public void spawnInWorld() {
        PacketHelper.sendToWorld(world, createSpawnBundle((net.minecraft.world.entity.Entity) null));
    }

    @Override public void destroy() {
        // Goes out through broadcast rather than only to this stand's world.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override public void spawnFor(Entity passenger) {
        var entityMount = ((CraftEntity) passenger).getHandle();
        // Sends only the packet PacketManager.sendIntPacket builds from the passenger's handle and
        // this stand's id, with no spawn bundle, to players near the passenger.
        Packet packet = (Packet) PacketManager.sendIntPacket(entityMount, entityId);
        PacketHelper.sendNearby(passenger.getLocation(), packet);
    }

    @Override
    public void spawnForPlayer(Player player, Entity passenger) {
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (passenger != null)
            nmsEntity = ((CraftEntity) passenger).getHandle();

        PacketHelper.sendRawPacket(player, createSpawnBundle(nmsEntity));
    }

    @Override
    public void hideFrom(Player player) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void showTo(Player player) {
        PacketHelper.sendRawPacket(player, createSpawnBundle((net.minecraft.world.entity.Entity) null));
    }

    /**
     * Both packets are replaced with the same item, so every viewer gets it regardless of
     * protocol.
     */
    @Override public void setHelmet(ItemStack itemStack) {
        this.equipmentPacket = new PacketPlayOutEntityEquipment(
                entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack))));
        this.equipmentPacketAlt = this.equipmentPacket;

        // Both variants are the same object here, so a plain world send without the per-player
        // protocol check gives the same result.
        PacketHelper.sendToWorld(world, equipmentPacket);
    }

    @Override
    public void resendEquipment() {
        // Each player in the world gets exactly one of the two cached variants.
        sendPacketToWorld(world, equipmentPacket, equipmentPacketAlt);
    }

    @Override
    public void sendHelmetTo(Player player, ItemStack itemStack) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(
                entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendEquipmentTo(Player player) {
        // Sends nothing when the cached packet's d() list has no entries.
        if (equipmentPacket.d().size() == 0) return;
        sendPacketForPlayer(player, equipmentPacket, equipmentPacketAlt);
    }

    @Override
    public void hideHelmetFrom(Player player) {
        PacketHelper.sendRawPacket(player, clearEquipmentPacket);
    }

    @Override public void mountFor(Player player, int passengerId) {
        // The argument order is the reverse of spawnFor: the armor stand goes first and the
        // passenger id second.
        var packet = PacketManager.sendIntPacket(
                armorStand, passengerId);
        PacketHelper.sendRawPacket(player, packet);
    }

    @Override public void sendMetadataTo(Player player) {
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            // Field 0 (the entity id) is written only once, when the container is created.
            metadataPacket.getModifier().write(0, entityId);
        }

        // rotationItems always has one item, so toDataValues returns a one-element list here and
        // never null. Rewriting this field on every send means the latest head pose goes out.
        metadataPacket.getModifier().write(1, toDataValues(rotationItems));
        PacketHelper.sendContainer(player, metadataPacket, false);
    }

    @Override
    public void updateHelmet(ItemStack oldItem, ItemStack newItem) {
        // oldItem goes into the older-protocol packet and newItem into the newer one. Both are
        // kept so later resendEquipment and sendEquipmentTo repeat the same split.
        this.equipmentPacket = new PacketPlayOutEntityEquipment(
                entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                EnumItemSlot.f, CraftItemStack.asNMSCopy(oldItem))));
        this.equipmentPacketAlt = new PacketPlayOutEntityEquipment(
                entityId, List.of(new com.mojang.datafixers.util.Pair<>(
                EnumItemSlot.f, CraftItemStack.asNMSCopy(newItem))));

        for (Player player : world.getPlayers()) {
            sendPacketForPlayer(player, this.equipmentPacket, this.equipmentPacketAlt);
        }
    }

    @Override
    public void updateHelmetFor(Player player, ItemStack oldItem, ItemStack newItem) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(
                entityId, List.of(new com.mojang.datafixers.util.Pair<>(EnumItemSlot.f,
                CraftItemStack.asNMSCopy(ViaVersionHelper.isNewProtocol(player) ? newItem : oldItem)))));
    }

    @Override public void setCustomNameFrom(Entity target) {
        net.minecraft.world.entity.Entity nmsTarget = ((CraftEntity) target).getHandle();
        armorStand.b(nmsTarget.Q_());
        armorStand.n(true);

        // Only sends when an().b() returns a non-null list; the packet is then broadcast to
        // everyone.
        List packedItems = armorStand.an().b();
        if (packedItems == null) return;
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.aj(), packedItems));
    }

    @Override public void setCustomNameVisible(boolean visible) {
        // Returns early when cB() is already true and visible is requested. Every other case
        // writes the flag and broadcasts.
        if (armorStand.cB() && visible) return;

        armorStand.n(visible);
        List packedItems = armorStand.an().b();
        if (packedItems == null) return;
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.aj(), packedItems));
    }

    @Override public void broadcastRotation(Location location) {
        // The look packet is considered only after a head yaw change, because this early return
        // skips it when dC() is unchanged. lastPitch tracks cp() and lastYaw tracks dE().
        if (armorStand.dC() == lastHeadYaw) return;
        lastHeadYaw = armorStand.dC();
        PacketHelper.sendNearby(location,
                new PacketPlayOutEntityHeadRotation(armorStand,
                        ReflectionUtils.toAngleByte(armorStand.dC())));
        if (armorStand.cp() == lastPitch && armorStand.dE() == lastYaw) return;
        lastPitch = armorStand.cp();
        lastYaw = armorStand.dE();
        PacketHelper.sendNearby(location, createLookPacket());
    }

    @Override public void broadcastRotationIn(World world) {
        // Same gating as broadcastRotation, but the packets go to every player in the given world
        // instead of those near a location.
        if (armorStand.dC() == lastHeadYaw) return;
        lastHeadYaw = armorStand.dC();
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(
                armorStand, ReflectionUtils.toAngleByte(armorStand.dC()));
        PacketHelper.sendToWorld(world, rotation);
        if (armorStand.cp() == lastPitch && armorStand.dE() == lastYaw) return;
        lastPitch = armorStand.cp();
        lastYaw = armorStand.dE();
        PacketPlayOutEntity.PacketPlayOutEntityLook look = createLookPacket();
        PacketHelper.sendToWorld(world, look);
    }

    @Override public void sendRotationTo(Player player) {
        // Sends both packets unconditionally and leaves the last-sent values alone, so the next
        // broadcast still compares against the previous broadcast.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityHeadRotation(armorStand,
                        ReflectionUtils.toAngleByte(armorStand.dC())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
        // cp() and dE() are each turned into an angle byte; the final false is passed through to
        // the packet unchanged.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.aj(),
                ReflectionUtils.toAngleByte(armorStand.cp()),
                ReflectionUtils.toAngleByte(armorStand.dE()),
                false);
    }

    @Override public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw) {
        // Only updates state. Nothing reaches clients until teleportInWorld, sendTeleportTo or a
        // new spawn bundle.
        position.set(x, y, z);
        armorStand.s(pitch);
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z) {
        // The armor stand's own coordinates stay at their constructed values; packets read this
        // Position instead.
        position.set(x, y, z);
    }

    @Override public void teleportInWorld() {
        PacketHelper.sendToWorld(world, createTeleportPacket());
    }

    @Override
    public void sendTeleportTo(Player player) {
        PacketHelper.sendRawPacket(player, createTeleportPacket());
    }

    private PacketPlayOutEntityTeleport createTeleportPacket() {
        // The packet is built by reading from a buffer, so the writes must follow the order that
        // PacketPlayOutEntityTeleport reads: the id, three doubles, two angle bytes, then a
        // boolean.
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.c(entityId);
        serializer.a(position.x);
        serializer.a(position.y);
        serializer.a(position.z);
        serializer.k(ReflectionUtils.toAngleByte( armorStand.cp()));
        serializer.k(ReflectionUtils.toAngleByte(armorStand.dE()));
        serializer.a(false);
        return new PacketPlayOutEntityTeleport(serializer);
    }

    @Override public Object getHandle() {
        return armorStand;
    }

    /*
    ----HELPER METHODS----
     */

    private ClientboundBundlePacket createSpawnBundle(net.minecraft.world.entity.Entity passenger) {
        // Coordinates come from position rather than the armor stand, so setPosition takes effect
        // on the next spawn.
        var spawnPacket = new PacketPlayOutSpawnEntity(armorStand.aj(), armorStand.cw(),
                position.x, position.y, position.z,
                armorStand.dE(), armorStand.dC(), armorStand.ai(),
                0,
                armorStand.dp(), //could be 0,0,0
                armorStand.aW);
        // an().c() gives all the metadata values, so a client that has just spawned the stand also
        // gets the current head pose.
        var metadataPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.an().c());
        if (passenger != null) {
            // Spawn comes first in the bundle because the metadata and mount packets refer to
            // entityId, which the client must already know.
            PacketPlayOutMount mountPacket = (PacketPlayOutMount) PacketManager.sendIntPacket(passenger, entityId);
            return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket, mountPacket));
        } else {
            return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket));
        }
    }

    //converts DataWatcher items to their packed values for ProtocolLib, null if there are none
    public List toDataValues(List dataWatcherItems) {
        List list = null;

        // The result list is only created inside the loop, so an empty input returns null.
        for (DataWatcher.Item<?> entry : (List<DataWatcher.Item>) dataWatcherItems) {
            if (list == null)
                list = new ArrayList<>();
            list.add(entry.e());
        }
        return list;
    }

    static void sendPacketForPlayer(Player player, Object oldVersion, Object newVersion) {
        // Clients on the newer protocol get newVersion. For example, after updateHelmet they
        // receive the packet built from newItem.
        PacketHelper.sendRawPacket(player, ViaVersionHelper.isNewProtocol(player) ? newVersion : oldVersion);
    }

    static void sendPacketToWorld(World world, Object oldVersion, Object newVersion) {
        // Loops over the players in the world at the time of the call.
        for (Player player : world.getPlayers())
            sendPacketForPlayer(player, oldVersion, newVersion);
    }
}
