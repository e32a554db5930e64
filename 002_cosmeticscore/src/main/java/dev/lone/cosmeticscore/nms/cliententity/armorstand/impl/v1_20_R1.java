/*
 * Builds a server-side armor stand object and shows it to players only through packets, with no
 * other use of the entity in this code. The constructor sets up the entity and caches equipment
 * packets. Setters such as setPose, setItems, teleport and moveTo change only local state or
 * cached packets. Separate send methods such as show, sendMetadata, sendTeleport and sendRotation
 * push that state to players. Coordinates come from the inherited position field, not from the
 * entity, and equipment sends pick one of two item packets per player from
 * Protocol.hasNewRideOffset.
 */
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
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_R1 extends ClientArmorStand {
    private final EntityArmorStand armorStand;
    /**
     * Holds only the pose item, so sendMetadata and sendMetadataAt send the pose and none of the
     * entity's other data entries.
     */
    private final ImmutableList<DataWatcher.Item<?>> metadataItems;
    private final DataWatcher.Item<Vector3f> poseItem;
    /**
     * Created on the first metadata send with the entity id in field 0; field 1 is rewritten
     * before every send.
     */
    private PacketContainer metadataPacket;
    /**
     * Replaced by setItem and setItems; sendRideEquipment sends it to players without the new ride
     * offset.
     */
    private PacketPlayOutEntityEquipment mainHandPacket;
    /**
     * Replaced only by setItems and sent instead of mainHandPacket to players for whom
     * Protocol.hasNewRideOffset is true.
     */
    private PacketPlayOutEntityEquipment rideItemPacket;
    /**
     * Never replaced after construction: air in slot f, sent by sendEmptyItem.
     */
    private PacketPlayOutEntityEquipment clearEquipmentPacket;

    /**
     * Last rotation values sent by updateRotation; all start at 0, so a first call with a head yaw
     * of 0 sends nothing.
     */
    private float lastHeadYaw, lastPitch, lastYaw;

    public v1_20_R1(Location location, boolean marker) {
        world = location.getWorld();

        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        var yaw = location.getYaw();
        var pitch = location.getPitch();
        this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        this.entityId = armorStand.af();
        // The position is copied once here; later moves update only position, never the entity's
        // own coordinates.
        this.position = new Position(this.armorStand.dg().c, this.armorStand.dg().d, this.armorStand.dg().e);
        // Yaw is always written through both a_ and n, the same pair used by setYaw, syncYawFrom
        // and teleport.
        armorStand.a_(yaw);
        armorStand.n(yaw);
        armorStand.b_(pitch);
        armorStand.u(marker);
        armorStand.e(true);
        armorStand.j(true);

        // The data item map is read reflectively, found by its field type
        Int2ObjectMap<DataWatcher.Item<?>> int2ObjectMap = (Int2ObjectMap<DataWatcher.Item<?>>) Nms.getFieldValue(Nms.findFieldByType(DataWatcher.class, Int2ObjectMap.class), armorStand.aj());
        // poseItem is the item object held in the data map, so setPose changes that shared item
        // and metadata sends read it back.
        poseItem = (DataWatcher.Item<Vector3f>) int2ObjectMap.get(EntityArmorStand.bD_2.a());
        metadataItems = ImmutableList.of(poseItem);

        // All three packets start the same, with air in slot f, so sends before any setItems call
        // carry air.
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
        return armorStand.dy();
    }

    @Override
    public float getPitch() {
        return armorStand.dA();
    }

    @Override
    public void setYaw(float yaw) {
        armorStand.a_(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void syncYawFrom(Entity entity) {
        // The entity must be a CraftLivingEntity, or the cast throws ClassCastException; the yaw
        // is read from the handle's aV field.
        var yaw = ((CraftLivingEntity)entity).getHandle().aV;
        armorStand.a_(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setPose(float poseX, float poseY, float poseZ) {
        final var current = poseItem.b();
        // Exact float comparison; an identical pose skips creating a new Vector3f. Nothing is sent
        // here, only stored until the next metadata send.
        if (
                current.b() == poseX &&
                        current.c() == poseY &&
                        current.d() == poseZ)
            return;//No change, return
        poseItem.a(new Vector3f(poseX, poseY, poseZ));
    }

    @Override
    public void show() {
        // Goes to players of this world through variant; false is passed as the instant flag to
        // any mount packet in the bundle.
        Packets.sendToWorld(world, variant, createSpawnBundle(false));
    }

    @Override
    public void hide() {
        // The destroy packet goes out through broadcast, not limited to this world as show is.
        Packets.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void mount(Entity entity) {
        // The argument order is flag, vehicle id, passenger id, so here the given entity is the
        // vehicle and this armor stand rides it.
        Packet<?> rideMount = (Packet<?>) EntityUtil.createMountPacket(false,
                ((CraftEntity) entity).getHandle().af(), entityId);
        Packets.sendNear(entity.getLocation(), rideMount);
    }

    @Override
    public void hideFor(Player player) {
        Packets.send(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void showFor(Player player) {
        // Unlike show, passes true as the instant flag to the mount packet.
        Packets.send(player, createSpawnBundle(true));
    }

    @Override
    public void setItem(ItemStack item) {
        // The packet is cached so a later sendRideEquipment reuses it, and it is sent to every
        // world player whatever their ride offset.
        this.mainHandPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));

        Packets.sendToWorld(world, variant, mainHandPacket);
    }

    @Override
    public void setItemFor(Player player, ItemStack item) {
        // Built for this player only and not cached.
        Packets.send(player,
                new PacketPlayOutEntityEquipment(entityId,
                        List.of(new Pair<>(
                                EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendRideEquipment(Player player) {
        if (mainHandPacket.c().size() == 0)//Empty item
            return;
        // New-ride-offset players get rideItemPacket, others mainHandPacket.
        sendVariantPacket(player, mainHandPacket, rideItemPacket);
    }

    @Override
    public void sendEmptyItem(Player player) {
        Packets.send(player, clearEquipmentPacket);
    }

    @Override
    public void mountFor(Player player, int passengerId) {
        // Here the armor stand is the vehicle and passengerId is the rider.
        Packets.send(player, EntityUtil.createMountPacket(true, armorStand.af(), passengerId));
    }

    @Override
    public void sendMetadata(Player player) {
        // Both metadata methods share this container, so field 1 always holds the values from the
        // latest call.
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        // With the single pose item this writes a one-element list of e() values.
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

        // Each player in the world gets exactly one of the two packets.
        for (var p : world.getPlayers())
            Packets.send(p,
                    Protocol.hasNewRideOffset(p) ? rideItemPacket : mainHandPacket);
    }

    @Override
    public void setItemsFor(Player player, ItemStack mainHand, ItemStack rideItem) {
        // The item is chosen per player before the packet is built; nothing is cached.
        Packets.send(player,
                new PacketPlayOutEntityEquipment(entityId,
                        List.of(new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(Protocol.hasNewRideOffset(player) ?
                                        rideItem :
                                        mainHand)))));
    }

    @Override
    public void copyDisplayName(Entity entity) {
        var nmsEntity = ((CraftEntity)entity).getHandle();
        this.armorStand.b(nmsEntity.H_());
        this.armorStand.n(true);
        var entries = armorStand.aj().b();
        // A null from aj().b() sends nothing.
        if (entries == null)
            return;
        Packets.broadcast(new PacketPlayOutEntityMetadata(armorStand.af(), entries));
    }

    @Override
    public void setNameVisible(boolean b) {
        // Returns without any packet when cy() already reports true and b is true.
        if (armorStand.cy() && b)
            return;
        this.armorStand.n(b);
        var entries = armorStand.aj().b();
        if (entries == null)
            return;
        Packets.broadcast(new PacketPlayOutEntityMetadata(armorStand.af(), entries));
    }

    @Override
    public void updateRotation(Location location) {
        // The look packet is only considered after a head-yaw change; if head yaw is the same as
        // last time, nothing is sent.
        if (armorStand.dy() == lastHeadYaw)
            return;
        lastHeadYaw =  armorStand.dy();

        Packets.sendNear(location, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dy())));

        if (armorStand.cm() == lastPitch && armorStand.dA() == lastYaw)
            return;
        // Pitch is tracked from cm() and yaw from dA(), the same values createLookPacket converts.
        lastPitch =  armorStand.cm();
        lastYaw =  armorStand.dA();

        Packets.sendNear(location, createLookPacket());
    }

    @Override
    public void sendRotation(Player player) {
        Packets.send(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dy())));
        Packets.send(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
        // Angles go through Nms.toNmsAngle, and the last argument is false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.af(),
                Nms.toNmsAngle(armorStand.cm()), Nms.toNmsAngle(armorStand.dA()), false);
    }

    @Override
    public void teleport(double x, double y, double z, float pitch, float yaw) {
        // Only local state changes; sendTeleport or teleportFor must follow for clients to see it.
        position.set(x, y, z);
        armorStand.b_(pitch);
        armorStand.a_(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void moveTo(double x, double y, double z) {
        // Rotation is left as it is, and nothing is sent.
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

    private PacketPlayOutEntityTeleport createTeleportPacket() {
        // Fields are written in the order the packet's buffer constructor reads them: the entity
        // id through d, three doubles, two angle bytes, then a boolean. Changing the order or
        // types breaks that read.
        var serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(entityId);//var id
        serializer.writeDouble(position.x);
        serializer.writeDouble(position.y);
        serializer.writeDouble(position.z);
        serializer.writeByte(Nms.toNmsAngle(armorStand.cm()));
        serializer.writeByte(Nms.toNmsAngle(armorStand.dA()));
        serializer.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(serializer);
    }

    @Override
    public Object getHandle() {
        return armorStand;
    }

    private ClientboundBundlePacket createSpawnBundle(boolean instant) {
        // Coordinates come from position, so moves made with moveTo or teleport take effect on the
        // next spawn.
        var spawn = new PacketPlayOutSpawnEntity(armorStand.af(), armorStand.ct(),
                position.x, position.y, position.z,
                armorStand.dA(), armorStand.dy(), armorStand.ae(),
                0,
                armorStand.dl(),
                armorStand.aX);

        // Sends the full data set from aj().c(), unlike sendMetadata, which sends only the pose.
        var metadata = new PacketPlayOutEntityMetadata(this.entityId, this.armorStand.aj().c());

        // With a vehicle set, the mount packet is bundled after spawn and metadata so the client
        // has the entity before mounting it.
        if (vehicleId != -1) {
            var mount = (PacketPlayOutMount) EntityUtil.createMountPacket(instant, vehicleId, this.entityId);
            return new ClientboundBundlePacket(List.of(spawn, metadata, mount));
        }

        return new ClientboundBundlePacket(List.of(spawn, metadata));
    }

    @Nullable
    public List<Object> dataValuesToDataItems(List<DataWatcher.Item<?>> dataValues) {
        // The list is created only on the first item, so an empty input returns null instead of an
        // empty list.
        List<Object> list = null;
        for (DataWatcher.Item<?> dataValue : dataValues) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(dataValue.e());
        }

        return list;
    }

    static void sendVariantPacket(Player player, Object legacyPacket, Object newPacket){
        // Picks newPacket for players with the new ride offset and legacyPacket for the rest.
        Packets.send(player, Protocol.hasNewRideOffset(player) ? newPacket : legacyPacket);
    }

    static void sendPacketToWorld(World world, Object legacyPacket, Object newPacket){
        // Applies the same per-player choice to every player in the given world.
        for (var p : world.getPlayers())
            sendVariantPacket(p, legacyPacket, newPacket);
    }
}
