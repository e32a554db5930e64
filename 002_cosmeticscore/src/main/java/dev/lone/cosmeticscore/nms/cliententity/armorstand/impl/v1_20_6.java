package dev.lone.cosmeticscore.nms.cliententity.armorstand.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.hooks.viaversion.Protocol;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.cliententity.armorstand.ClientArmorStand;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import io.netty.buffer.Unpooled;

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
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Client-side armor stand built on a server entity that is never added to the world; only packets
 * built from its state reach players.
 */
public class v1_20_6 extends ClientArmorStand {
    private final EntityArmorStand armorStand;
    private final ImmutableList<DataWatcher.Item<?>> metadataItems;
    private final DataWatcher.Item<Vector3f> poseItem;
    /**
     * Built lazily on the first metadata send and reused; only the data list in field 1 is
     * rewritten on each send.
     */
    private PacketContainer metadataPacket;
    private PacketPlayOutEntityEquipment mainHandPacket;
    private PacketPlayOutEntityEquipment rideItemPacket;
    private PacketPlayOutEntityEquipment clearEquipmentPacket;

    private float lastHeadYaw, lastPitch, lastYaw;

    public v1_20_6(Location location, boolean marker) {
        world = location.getWorld();

        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        var yaw = location.getYaw();
        var pitch = location.getPitch();
        this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        this.entityId = armorStand.al();
        this.position = new Position(this.armorStand.dn().c, this.armorStand.dn().d, this.armorStand.dn().e);
        armorStand.r(yaw);
        armorStand.n(yaw);
        armorStand.s(pitch);
        armorStand.u(marker);
        armorStand.f(true);
        armorStand.k(true);

        // Keeps a live reference to the pose data item, so setPose changes what the next metadata
        // packet carries without another lookup.
        poseItem = (DataWatcher.Item<Vector3f>) armorStand.ap().b(EntityArmorStand.bH);
        metadataItems = ImmutableList.of(poseItem);

        // All three equipment packets start as AIR in the same slot, so sends before setItem or
        // setItems are never null.
        clearEquipmentPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));

        mainHandPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));

        rideItemPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));
    }

    @Override
    public float getHeadYaw() {
        return armorStand.dF();
    }

    @Override
    public float getPitch() {
        return armorStand.dH();
    }

    @Override
    public void setYaw(float yaw) {
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void syncYawFrom(Entity entity) {
        var yaw = ((CraftLivingEntity)entity).getHandle().aY;
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setPose(float poseX, float poseY, float poseZ) {
        final var current = poseItem.b();
        // Exact float comparison: any difference, however small, writes a new Vector3f.
        if (
                current.b() == poseX &&
                        current.c() == poseY &&
                        current.d() == poseZ)
            return;//No change, return
        poseItem.a(new Vector3f(poseX, poseY, poseZ));
    }

    @Override
    public void show() {
        Packets.sendToWorld(world, variant, createSpawnBundle(false));
    }

    @Override
    public void hide() {
        Packets.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void mount(org.bukkit.entity.Entity entity) {
        Packet<?> rideMount = (Packet<?>) EntityUtil.createMountPacket(false,
                ((CraftEntity) entity).getHandle().al(), entityId);
        Packets.sendNear(entity.getLocation(), rideMount);
    }

    @Override
    public void hideFor(Player player) {
        Packets.send(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void showFor(Player player) {
        Packets.send(player, createSpawnBundle(true));
    }

    @Override
    public void setItem(ItemStack item) {
        this.mainHandPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));

        Packets.sendToWorld(world, variant, mainHandPacket);
    }

    @Override
    public void setItemFor(Player player, ItemStack item) {
        Packets.send(player,
                new PacketPlayOutEntityEquipment(entityId,
                        List.of(new Pair<>(
                                EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendRideEquipment(Player player) {
        // Skips the send when the main hand packet has no slot entries.
        if (mainHandPacket.e().size() == 0)//Empty item
            return;
        // Players for whom hasNewRideOffset is true get the ride item; all others get the main
        // hand item.
        sendVariantPacket(player, mainHandPacket, rideItemPacket);
    }

    @Override
    public void sendEmptyItem(Player player) {
        Packets.send(player, clearEquipmentPacket);
    }

    @Override
    public void mountFor(Player player, int passengerId) {
        Packets.send(player, EntityUtil.createMountPacket(true, armorStand.al(), passengerId));
    }

    @Override
    public void sendMetadata(Player player) {
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        // Re-reads poseItem each call, so the shared container always carries the current pose.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        Packets.sendContainer(player, metadataPacket, false);
    }

    @Override
    public void sendMetadataAt(Location location) {
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        Packets.sendContainerNear(location, variant, metadataPacket, false);
    }

    @Override
    public void setItems(ItemStack mainHand, ItemStack rideItem) {
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(mainHand))));
        rideItemPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(rideItem))));

        // Each player in the world gets only one of the two packets, chosen by protocol.
        for (var p : world.getPlayers())
            Packets.send(p,
                    Protocol.hasNewRideOffset(p) ? rideItemPacket : mainHandPacket);
    }

    @Override
    public void setItemsFor(Player player, ItemStack mainHand, ItemStack rideItem) {
        Packets.send(player,
                new PacketPlayOutEntityEquipment(entityId,
                        List.of(new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(Protocol.hasNewRideOffset(player) ?
                                        rideItem :
                                        mainHand)))));
    }

    @Override
    public void copyDisplayName(org.bukkit.entity.Entity entity) {
        var nmsEntity = ((CraftEntity)entity).getHandle();
        this.armorStand.b(nmsEntity.O_());
        this.armorStand.o(true);
        var entries = armorStand.ap().b();
        // No dirty data values means there is nothing to broadcast.
        if (entries == null)
            return;
        Packets.broadcast(new PacketPlayOutEntityMetadata(armorStand.al(), entries));
    }

    @Override
    public void setNameVisible(boolean b) {
        // Nothing to do when the name is already visible and visibility is requested.
        if (armorStand.cE() && b)
            return;
        this.armorStand.o(b);
        var entries = armorStand.ap().b();
        if (entries == null)
            return;
        Packets.broadcast(new PacketPlayOutEntityMetadata(armorStand.al(), entries));
    }

    @Override
    public void updateRotation(Location location) {
        // The look packet is checked only after head yaw changes; if head yaw is unchanged, a
        // pitch or body yaw change alone is not sent.
        if (armorStand.dF() == lastHeadYaw)
            return;
        lastHeadYaw =  armorStand.dF();

        Packets.sendNear(location, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dF())));

        if (armorStand.cs() == lastPitch && armorStand.dH() == lastYaw)
            return;
        lastPitch =  armorStand.cs();
        lastYaw =  armorStand.dH();

        Packets.sendNear(location, createLookPacket());
    }

    @Override
    public void sendRotation(Player player) {
        Packets.send(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dF())));
        Packets.send(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.al(),
                Nms.toNmsAngle(armorStand.cs()), Nms.toNmsAngle(armorStand.dH()), false);
    }

    @Override
    public void teleport(double x, double y, double z, float pitch, float yaw) {
        // Only local state changes here; sendTeleport or teleportFor sends it.
        position.set(x, y, z);
        armorStand.s(pitch);
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void moveTo(double x, double y, double z) {
        position.set(x, y, z);
    }

    @Override
    public void sendTeleport() {
        Packets.sendToWorld(world, variant, createTeleportPacket());
    }

    @Override
    public void teleportFor(Player p) {
        Packets.send(p, createTeleportPacket());
    }

    /**
     * Fields are written in wire order: var-int id, three doubles, pitch and yaw as angle bytes,
     * then the on-ground flag.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket() {
        var serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.c(entityId);//var id
        serializer.a(position.x);
        serializer.a(position.y);
        serializer.a(position.z);
        serializer.k(Nms.toNmsAngle(armorStand.cs()));
        serializer.k(Nms.toNmsAngle(armorStand.dH()));
        serializer.a(false);
        return (PacketPlayOutEntityTeleport) dev.lone.cosmeticscore.nms.packet.impl.v1_20_6.createTeleportPacket(serializer);
    }

    @Override
    public Object getHandle() {
        return armorStand;
    }

    /**
     * Spawn and metadata go in one bundle so the client applies them together; a mount packet is
     * appended only when vehicleId is not -1.
     */
    private ClientboundBundlePacket createSpawnBundle(boolean instant) {
        var spawn = new PacketPlayOutSpawnEntity(armorStand.al(), armorStand.cz(),
                position.x, position.y, position.z,
                armorStand.dH(), armorStand.dF(), armorStand.ak(),
                0,
                armorStand.ds(),
                armorStand.ba);

        // Sends the full set of data values, not only dirty ones, so a player seeing the stand
        // late still gets every field.
        var metadata = new PacketPlayOutEntityMetadata(this.entityId, this.armorStand.ap().c());

        if (vehicleId != -1) {
            var mount = (PacketPlayOutMount) EntityUtil.createMountPacket(instant, vehicleId, this.entityId);
            return new ClientboundBundlePacket(List.of(spawn, metadata, mount));
        }

        return new ClientboundBundlePacket(List.of(spawn, metadata));
    }

    /**
     * Returns null, not an empty list, when no data values are given.
     */
    @Nullable
    public List<Object> dataValuesToDataItems(List<DataWatcher.Item<?>> dataValues) {
        List<Object> list = null;
        for (DataWatcher.Item<?> dataValue : dataValues) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(dataValue.e());
        }

        return list;
    }

    /**
     * Sends newPacket to clients that have the new ride offset, legacyPacket to all others.
     */
    static void sendVariantPacket(Player player, Object legacyPacket, Object newPacket){
        Packets.send(player, Protocol.hasNewRideOffset(player) ? newPacket : legacyPacket);
    }

    static void sendPacketToWorld(World world, Object legacyPacket, Object newPacket){
        for (var p : world.getPlayers())
            sendVariantPacket(p, legacyPacket, newPacket);
    }
}
