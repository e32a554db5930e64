/*
 * Keeps an armor stand built on the server, which is not added to the world here, and shows it to
 * players with packets. It sends spawn bundles of spawn, metadata and an optional mount, equipment
 * in the EnumItemSlot.f slot, rotation, teleport and metadata updates. setYaw, setHeadPose and
 * setPositionAndRotation only change the stand or the Position field, and a later send method
 * carries the change to clients. Calls share instance state. vehicleId is written just before
 * createSpawnBundle reads it. mainHandPacket or rideItemPacket is picked per player by
 * ViaVersionHelper.isNewProtocol. The last* angle fields let the two broadcast rotation methods
 * skip angles that have not changed.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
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

public class v1_20_R4 extends AbstractArmorStand {
    private final EntityArmorStand armorStand;
    /**
     * Holds only poseItem, so metadata sent through metadataPacket carries that single entry.
     */
    private final ImmutableList<DataWatcher.Item<?>> metadataItems;
    private final DataWatcher.Item<Vector3f> poseItem;
    /**
     * Created lazily by whichever of sendMetadataTo or sendMetadataAt runs first and reused after
     * that. The entity id is written once; the data list is rewritten before each send.
     */
    private PacketContainer metadataPacket;
    /**
     * All three start as AIR in slot EnumItemSlot.f. mainHandPacket goes to players for which
     * isNewProtocol is false and rideItemPacket to the rest. clearEquipmentPacket is never
     * reassigned.
     */
    private PacketPlayOutEntityEquipment mainHandPacket;
    private PacketPlayOutEntityEquipment rideItemPacket;
    private PacketPlayOutEntityEquipment clearEquipmentPacket;

    /**
     * Start at 0. Only broadcastRotation and broadcastRotationIn update them, and the two methods
     * share them.
     */
    private float lastHeadYaw, lastPitch, lastYaw;

    public v1_20_R4(Entity entity, Location location, boolean marker) {
        world = location.getWorld();

        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        var yaw = location.getYaw();
        var pitch = location.getPitch();
        this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        this.entityId = armorStand.al();
        this.position = new Position(this.armorStand.dn().c, this.armorStand.dn().d, this.armorStand.dn().e);
        // Yaw goes through both r and n, the same pair setYaw and syncYawWith use. Pitch goes
        // through s, as in setPositionAndRotation.
        armorStand.r(yaw);
        armorStand.n(yaw);
        armorStand.s(pitch);
        armorStand.u(marker);
        armorStand.f(true);
        armorStand.k(true);

        // setHeadPose writes to this item, and both metadata send methods read it through
        // metadataItems.
        poseItem = (DataWatcher.Item<Vector3f>) armorStand.ap().b(EntityArmorStand.bH);
        metadataItems = ImmutableList.of(poseItem);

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
    public void syncYawWith(Entity entity) {
        // Reads the aY field of the entity's NMS handle. The cast requires a CraftLivingEntity;
        // any other entity throws ClassCastException.
        var yaw = ((CraftLivingEntity)entity).getHandle().aY;
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setHeadPose(Player player, float poseX, float poseY, float poseZ) {
        // Uses exact float comparison. A request of (10, 0, 0) against a stored (10, 0, 0) returns
        // early, but 10.0001 counts as a change. Nothing is sent; a metadata send must follow
        // before clients see the pose.
        final var current = poseItem.b();
        if (
                current.b() == poseX &&
                        current.c() == poseY &&
                        current.d() == poseZ)
            return;//No change, return
        poseItem.a(new Vector3f(poseX, poseY, poseZ));
    }

    @Override
    public void updateEntity(Entity vehicle) {
        // -1 means no vehicle, and createSpawnBundle then leaves out the mount packet. The bundle
        // is built with instant false and sent to the world with excludedPlayers passed along.
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        PacketHelper.sendToWorld(world, excludedPlayers, createSpawnBundle(false));
    }

    @Override
    public void spawnInWorld() {
        updateEntity(null);
    }

    @Override
    public void destroy() {
        // Goes through broadcast rather than to this world's players, and excludedPlayers is not
        // passed.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnFor(org.bukkit.entity.Entity entity) {
        // Built by the NMS handler with instant false, the given entity's NMS id first and this
        // stand's id second. Only players near that entity receive it.
        Packet<?> rideMount = (Packet<?>) PacketManager.getNmsHandler().sendIntPacket(false,
                ((CraftEntity) entity).getHandle().al(), entityId);
        PacketHelper.sendNearby(entity.getLocation(), rideMount);
    }

    @Override
    public void hideFrom(Player player) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnForPlayer(Player player, Entity vehicle) {
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        // Overwrites the shared vehicleId before building, so each updateEntity or spawnForPlayer
        // call decides the mount for its own bundle. instant is true here.
        PacketHelper.sendRawPacket(player, createSpawnBundle(true));
    }

    @Override
    public void showTo(Player player) {
        spawnForPlayer(player, null);
    }

    @Override
    public void setHelmet(ItemStack item) {
        this.mainHandPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        // Both fields now point to the same packet, so every player gets this item whatever
        // isNewProtocol returns.
        this.rideItemPacket = this.mainHandPacket;

        PacketHelper.sendToWorld(world, excludedPlayers, mainHandPacket);
    }

    @Override
    public void resendEquipment() {
        // Each world player gets rideItemPacket or mainHandPacket according to protocol, with no
        // exclusion list.
        sendPacketToWorld(world, mainHandPacket, rideItemPacket);
    }

    @Override
    public void sendHelmetTo(Player player, ItemStack item) {
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityEquipment(entityId,
                        List.of(new Pair<>(
                                EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendEquipmentTo(Player player) {
        if (mainHandPacket.e().size() == 0)//Empty item
            return;
        // mainHandPacket is passed as the legacy packet and rideItemPacket as the new one.
        sendVariantPacket(player, mainHandPacket, rideItemPacket);
    }

    @Override
    public void hideHelmetFrom(Player player) {
        // Sends AIR without touching mainHandPacket or rideItemPacket, so resendEquipment or
        // sendEquipmentTo brings the stored item back.
        PacketHelper.sendRawPacket(player, clearEquipmentPacket);
    }

    @Override
    public void mountFor(Player player, int passengerId) {
        // The same handler call as spawnFor, but with instant true, the stand's id first and the
        // passenger's id second, sent to one player.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(true, armorStand.al(), passengerId));
    }

    @Override
    public void sendMetadataTo(Player player) {
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            // Field 0 holds the entity id and field 1 the data list. dataValuesToDataItems returns
            // null only for an empty list, and metadataItems always holds poseItem.
            metadataPacket.getModifier().write(0, entityId);
        }

        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        PacketHelper.sendContainer(player, metadataPacket, false);
    }

    public void sendMetadataAt(Location location) {
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        // Shares metadataPacket with sendMetadataTo. Only the recipients differ: players near
        // location, with excludedPlayers passed along.
        PacketHelper.sendContainerNearby(location, excludedPlayers, metadataPacket, false);
    }

    @Override
    public void updateHelmet(ItemStack mainHand, ItemStack rideItem) {
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(mainHand))));
        rideItemPacket = new PacketPlayOutEntityEquipment(entityId,
                List.of(new Pair<>(
                        EnumItemSlot.f, CraftItemStack.asNMSCopy(rideItem))));

        // Both packets are kept for later resends. Here each world player gets rideItemPacket when
        // isNewProtocol is true and mainHandPacket otherwise.
        for (var p : world.getPlayers())
            PacketHelper.sendRawPacket(p,
                    ViaVersionHelper.isNewProtocol(p) ? rideItemPacket : mainHandPacket);
    }

    @Override
    public void updateHelmetFor(Player player, ItemStack mainHand, ItemStack rideItem) {
        // Builds a one-off packet for this player; the stored equipment packets stay unchanged.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityEquipment(entityId,
                        List.of(new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(ViaVersionHelper.isNewProtocol(player) ?
                                        rideItem :
                                        mainHand)))));
    }

    @Override
    public void setCustomNameFrom(org.bukkit.entity.Entity entity) {
        var nmsEntity = ((CraftEntity)entity).getHandle();
        // Copies what O_() returns on the source entity's NMS handle into the stand through b, and
        // turns o on. If armorStand.ap().b() yields null nothing is sent; otherwise the entries
        // are broadcast.
        this.armorStand.b(nmsEntity.O_());
        this.armorStand.o(true);
        var entries = armorStand.ap().b();
        if (entries == null)
            return;
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.al(), entries));
    }

    @Override
    public void setCustomNameVisible(boolean b) {
        // Returns without sending when armorStand.cE() is already true and b is true. Any other
        // call sets o and broadcasts whatever armorStand.ap().b() yields, unless that is null.
        if (armorStand.cE() && b)
            return;
        this.armorStand.o(b);
        var entries = armorStand.ap().b();
        if (entries == null)
            return;
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.al(), entries));
    }

    @Override
    public void broadcastRotation(Location location) {
        // The head-yaw check gates the whole method. If dF() still equals lastHeadYaw it returns
        // before the pitch check, so a change in cs() or dH() alone sends nothing. Example:
        // lastHeadYaw is 90, dF() is 90 and cs() has moved to 20, so the method returns at once.
        if (armorStand.dF() == lastHeadYaw)
            return;
        lastHeadYaw =  armorStand.dF();

        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dF())));

        // lastPitch follows cs() and lastYaw follows dH(), the two values createLookPacket sends.
        if (armorStand.cs() == lastPitch && armorStand.dH() == lastYaw)
            return;
        lastPitch =  armorStand.cs();
        lastYaw =  armorStand.dH();

        PacketHelper.sendNearby(location, createLookPacket());
    }

    /**
     * Shares the last* fields with broadcastRotation, so a call to either one suppresses the other
     * for angles already sent.
     */
    @Override
    public void broadcastRotationIn(World world) {
        // Same as broadcastRotation, sent to the whole world.
        if (armorStand.dF() == lastHeadYaw)
            return;
        lastHeadYaw =  armorStand.dF();

        PacketHelper.sendToWorld(world, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dF())));

        if (armorStand.cs() == lastPitch && armorStand.dH() == lastYaw)
            return;
        lastPitch =  armorStand.cs();
        lastYaw =  armorStand.dH();

        PacketHelper.sendToWorld(world, createLookPacket());
    }

    @Override
    public void sendRotationTo(Player player) {
        // Has no change check and leaves the last* fields alone, so the player always gets both
        // packets.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dF())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.al(),
                ReflectionUtils.toAngleByte(armorStand.cs()), ReflectionUtils.toAngleByte(armorStand.dH()), false);
    }

    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw) {
        position.set(x, y, z);
        // Only stored here; clients see it after a teleport or rotation send.
        armorStand.s(pitch);
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z) {
        position.set(x, y, z);
    }

    @Override
    public void teleportInWorld() {
        PacketHelper.sendToWorld(world, excludedPlayers, createTeleportPacket());
    }

    @Override
    public void sendTeleportTo(Player p) {
        PacketHelper.sendRawPacket(p, createTeleportPacket());
    }

    private PacketPlayOutEntityTeleport createTeleportPacket() {
        // Uses a fresh buffer on each call. packet.impl.v1_20_R4.createTeleportPacket receives
        // this raw serializer, so the write order fixes the layout: var-int id, x, y and z as
        // doubles, the angle bytes of cs() and dH(), then false.
        var serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.c(entityId);//var id
        serializer.a(position.x);
        serializer.a(position.y);
        serializer.a(position.z);
        serializer.k(ReflectionUtils.toAngleByte(armorStand.cs()));
        serializer.k(ReflectionUtils.toAngleByte(armorStand.dH()));
        serializer.a(false);
        return (PacketPlayOutEntityTeleport) dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createTeleportPacket(serializer);
    }

    @Override
    public Object getHandle() {
        return armorStand;
    }

    private ClientboundBundlePacket createSpawnBundle(boolean instant) {
        // The coordinates come from the Position field. dH() and dF() are passed as the angles and
        // the data argument is 0.
        var spawn = new PacketPlayOutSpawnEntity(armorStand.al(), armorStand.cz(),
                position.x, position.y, position.z,
                armorStand.dH(), armorStand.dF(), armorStand.ak(),
                0,
                armorStand.ds(),
                armorStand.ba);

        // The metadata comes from armorStand.ap().c(), not from metadataItems.
        var metadata = new PacketPlayOutEntityMetadata(this.entityId, this.armorStand.ap().c());

        // Example: updateEntity on a vehicle with id 57 sets vehicleId to 57, and the bundle holds
        // spawn, metadata and a mount built with instant false. With -1 only spawn and metadata go
        // out. The bundle keeps them together so the client handles them as one unit.
        if (vehicleId != -1) {
            var mount = (PacketPlayOutMount) PacketManager.getNmsHandler().sendIntPacket(instant, vehicleId, this.entityId);
            return new ClientboundBundlePacket(List.of(spawn, metadata, mount));
        }

        return new ClientboundBundlePacket(List.of(spawn, metadata));
    }

    @Nullable
    public List<Object> dataValuesToDataItems(List<DataWatcher.Item<?>> dataValues) {
        // Stays null for an empty input, hence @Nullable. Otherwise it holds dataValue.e() for
        // each item, in order.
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
        // isNewProtocol true picks newPacket and false picks legacyPacket. Callers pass
        // mainHandPacket as legacy and rideItemPacket as new.
        PacketHelper.sendRawPacket(player, ViaVersionHelper.isNewProtocol(player) ? newPacket : legacyPacket);
    }

    static void sendPacketToWorld(World world, Object legacyPacket, Object newPacket){
        // Reaches every player in the world; no exclusion list is applied.
        for (var p : world.getPlayers())
            sendVariantPacket(p, legacyPacket, newPacket);
    }
}
