/*
 * Drives an armor stand that exists only in packets sent to players, for the v1_20_R2 server. The
 * constructor builds a server-side EntityArmorStand object and keeps it as the store for rotation,
 * name and pose data, while the position used in packets lives in the inherited position field.
 * Setters such as setPose, setPositionRotation and setYaw only change that stored state, and a
 * matching send or broadcast method must be called afterwards for clients to see the change.
 * Equipment is kept as ready-built packets, and a variant is chosen per viewer through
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
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class v1_20_R2 extends ClientArmorStand
{
    /**
     * Never added to a world here; its getters feed spawn, look, head-rotation and metadata
     * packets.
     */
    private final EntityArmorStand armorStand;
    /**
     * Holds the same DataWatcher.Item instance as poseItem, so each metadata send carries whatever
     * setPose last wrote into it.
     */
    private final ImmutableList metadataItems;
    private final DataWatcher.Item poseItem;
    /**
     * Built on first use by sendMetadata or broadcastMetadata and then shared by both, with only
     * the value list rewritten on each send.
     */
    private PacketContainer metadataPacket;

    /**
     * These caches start at 0, so if the head yaw is still 0 on the first updateRotation call,
     * nothing is sent.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;
    
    /**
     * equipmentPacket and rideEquipmentPacket start as AIR in slot EnumItemSlot.f and are replaced
     * by setItem and setEquipment. emptyEquipmentPacket keeps its AIR content.
     */
    private PacketPlayOutEntityEquipment equipmentPacket;
    private PacketPlayOutEntityEquipment rideEquipmentPacket;
    private PacketPlayOutEntityEquipment emptyEquipmentPacket;

    @SuppressWarnings({"unchecked"})
    public v1_20_R2(Location location, boolean marker)
    {
        world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        float yaw = location.getYaw();
        float pitch = location.getPitch();
        
        this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        // The id taken from the armor stand is reused in every packet, so all packets for this
        // instance refer to the same client entity.
        this.entityId = armorStand.ah();
        // The starting position is copied from the armor stand. After that, only setPosition and
        // setPositionRotation update it, and spawn and teleport packets read this copy.
        this.position = new Position(armorStand.dj().c, armorStand.dj().d, armorStand.dj().e);
        
        armorStand.r(yaw);
        armorStand.n(yaw);
        armorStand.s(pitch);
        armorStand.u(marker);
        
        armorStand.e(true);
        armorStand.j(true);
        
        // The data watcher's map of entries is read by reflection, finding the field by its type,
        // because only the pose entry is needed as a live object.
        var field = Nms.findFieldByType(DataWatcher.class, Int2ObjectMap.class);
        Int2ObjectMap itemsById = (it.unimi.dsi.fastutil.ints.Int2ObjectMap) Nms.getFieldValue(field, armorStand.al());
        // Keeping this entry lets setPose change the value in place, without a full metadata
        // rebuild.
        poseItem = (DataWatcher.Item) itemsById.get(EntityArmorStand.bD_2.a());

        // Create list of metadata items to be sent
        metadataItems = ImmutableList.of(poseItem);

        emptyEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR)))));

        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR)))));

        rideEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR)))));
    }
    @Override public float getHeadYaw() { return armorStand.dB(); }
    @Override public float getPitch() { return armorStand.dD(); }
    @Override public void setYaw(float yaw){
        armorStand.r(yaw);
        armorStand.n(yaw);
    }
    @Override public void followYaw(Entity entity){
        float yaw = (((CraftLivingEntity) entity).getHandle()).aU;
        armorStand.r(yaw);
        armorStand.n(yaw);
    }
    /**
     * Nothing is sent here, so a change shows only after sendMetadata or broadcastMetadata. The
     * values are compared with exact float equality, so writing the same angles again does
     * nothing.
     */
    @Override public void setPose(float x, float y, float z){
        Vector3f oldValue = (Vector3f) poseItem.b();
        if (
                oldValue.b() == x &&
                        oldValue.c() == y &&
                        oldValue.d() == z
        )
            return;
        poseItem.a(new Vector3f(x,y,z));
    }
    @Override public void show(){
        // Passing false tells the mount packet in the bundle that the viewer is not the one
        // mounting.
        Packets.sendToWorld(world, tracker, createSpawnBundle(false));
    }
    @Override public void hide(){
        // Unlike show, the destroy packet goes to every player, not only to the world's tracked
        // viewers.
        Packets.sendToAll(new PacketPlayOutEntityDestroy(entityId));
    }
    @Override public void mountOn(Entity passenger){
        Packet packet = (Packet) EntityUtil.createMountPacket(
                false,
                ((CraftEntity) passenger).getHandle().ah(),
                entityId
        );
        Packets.sendNear(passenger.getLocation(), packet);
    }
    @Override public void hidePlayer(Player player){
        Packets.send(player, (Packet) new PacketPlayOutEntityDestroy(entityId));
    }
    @Override public void showPlayer(Player player){
        Packets.send(player, createSpawnBundle(true));
    }
    @Override public void setItem(org.bukkit.inventory.ItemStack bukkitItem){
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem))));
        // Both fields point to one packet, so after this call every viewer gets the same item
        // whatever Protocol.hasNewRideOffset says.
        rideEquipmentPacket = equipmentPacket;
        Packets.sendToWorld(world, tracker, equipmentPacket);
    }
    @Override public void setItemFor(Player player, org.bukkit.inventory.ItemStack bukkitItem){
        Packets.send(player, (Packet) new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)))));
    }
    @Override public void resendEquipment(Player player){
        if(equipmentPacket.d().size() == 0) return;//nothing to resend without equipment
        // Chooses the ride-offset packet for viewers where Protocol.hasNewRideOffset is true, and
        // the normal one otherwise.
        sendPacket(player, equipmentPacket, rideEquipmentPacket);
    }
    @Override public void sendEmptyEquipment(Player player){
        Packets.send(player, (Packet) emptyEquipmentPacket);
    }
    @Override public void mountFor(final Player viewer, int passengerId){
        // Unlike mountOn, this passes true and puts this armor stand's id first, ahead of the
        // given passenger id.
        Packets.send(viewer, EntityUtil.createMountPacket(true, armorStand.ah(), passengerId));
    }
    @Override public void sendMetadata(Player viewer){
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        // The value list is rebuilt on every call, so a pose set in between goes out with this
        // send.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        Packets.sendContainer(viewer, metadataPacket, false);
    }
    @Override public void broadcastMetadata(Location center)
    {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        Packets.sendContainerNear(center, tracker, metadataPacket, false);
    }
    @Override public void setEquipment(org.bukkit.inventory.ItemStack bukkitItem, org.bukkit.inventory.ItemStack rideBukkitItem)
    {
        // Two packets are kept so that resendEquipment can later pick the right one for each
        // viewer.
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem))));
        rideEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(rideBukkitItem))));

        for (Player viewer : world.getPlayers())
        {
            // Each player in the world gets one of the two packets, chosen for that player.
            // Players are not filtered through the tracker here.
            Packets.send(viewer, Protocol.hasNewRideOffset(viewer) ? rideEquipmentPacket : equipmentPacket);
        }
    }
    @Override public void setEquipmentFor(Player viewer, org.bukkit.inventory.ItemStack bukkitItem, org.bukkit.inventory.ItemStack rideBukkitItem)
    {
        // The packet is built for this viewer only, and the stored equipment packets are left
        // unchanged.
        Packets.send(viewer, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(Protocol.hasNewRideOffset(viewer) ? rideBukkitItem : bukkitItem)))));
    }
    @Override public void copyDisplayName(Entity owner)
    {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) owner).getHandle();

        // Use the owner's name as custom name
        var nmsCustomName = nmsEntity.N_();
        armorStand.b(nmsCustomName);
        armorStand.n(true);

        // Get metadata packed items
        List packedItems = armorStand.al().b();
        if (packedItems == null) return; // No packed items

        Packets.sendToAll(new PacketPlayOutEntityMetadata(armorStand.ah(), packedItems));
    }
    @Override public void setNameVisible(boolean visible)
    {
        // When armorStand.cA() is already true and visible is requested, the method returns before
        // any change or packet.
        if (armorStand.cA() && visible) return;
        armorStand.n(visible);

        // Get metadata packed items
        List packedItems = armorStand.al().b();
        if (packedItems == null) return; // No packed items

        Packets.sendToAll(new PacketPlayOutEntityMetadata(armorStand.ah(), packedItems));
    }
    @Override public void updateRotation(Location center)
    {
        // Nothing is sent while the head yaw is unchanged
        if (armorStand.dB() == lastHeadYaw)
            return;
        lastHeadYaw = armorStand.dB();

        Packets.sendNear(center, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dB())));

        // This check is reached only after a head-yaw change. The look packet then goes out only
        // if yaw or pitch also differ from the cached values.
        if (
                armorStand.co() == lastYaw
                        && armorStand.dD() == lastPitch
        )
            return;
        lastYaw = armorStand.co();
        lastPitch = armorStand.dD();

        Packets.sendNear(center, createLookPacket());
    }
    /**
     * Sends head rotation and look together, whatever the cached values, so a newly shown viewer
     * gets the current angles.
     */
    @Override public void sendRotation(Player player) {
        Packets.send(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dB())));
        Packets.send(player, createLookPacket());
    }
    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                armorStand.ah(),
                Nms.toNmsAngle(armorStand.co()),
                Nms.toNmsAngle(armorStand.dD()),
                false
        );
    }
    @Override public void setPositionRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Only the position copy moves, not the armor stand object. Clients see the move after
        // broadcastTeleport or sendTeleport.
        this.position.set(x, y, z);
        this.armorStand.s(pitch);
        this.armorStand.r(yaw);
        this.armorStand.n(yaw);
    }
    @Override public void setPosition(double x, double y, double z)
    {
        this.position.set(x, y, z);
    }
    @Override public void broadcastTeleport()
    {
        Packets.sendToWorld(world, tracker, createTeleportPacket());
    }
    @Override public void sendTeleport(Player viewer)
    {
        Packets.send(viewer, createTeleportPacket());
    }
    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        // The packet is built from a hand-written buffer, so the write order must match the order
        // in which the buffer constructor of PacketPlayOutEntityTeleport reads it. That order is
        // id, x, y and z, then two angles, then a flag.
        PacketDataSerializer packetByteBuf = new PacketDataSerializer(Unpooled.buffer());
        packetByteBuf.c(entityId);
        packetByteBuf.a(position.x);
        packetByteBuf.a(position.y);
        packetByteBuf.a(position.z);
        // Yaw and pitch come from the armor stand, while the coordinates come from the position
        // copy.
        packetByteBuf.k(Nms.toNmsAngle(armorStand.co()));
        packetByteBuf.k(Nms.toNmsAngle(armorStand.dD()));
        packetByteBuf.a(false); // onGround
        return new PacketPlayOutEntityTeleport(packetByteBuf);
    }
    @Override public Object getHandle(){
        return armorStand;
    }
    private ClientboundBundlePacket createSpawnBundle(boolean viewerIsMounting)
    {
        // The spawn coordinates come from the position copy, so a spawn after setPosition shows
        // the new place without a teleport.
        var spawnPacket = new PacketPlayOutSpawnEntity(
                armorStand.ah(),
                armorStand.cv(),
                position.x,
                position.y,
                position.z,
                armorStand.dD(), armorStand.dB(), armorStand.ag(), 0, armorStand.do__2(),
                armorStand.aW
        );
        // Sends the values from armorStand.al().c(), which may be a wider set than the pose-only
        // list used by sendMetadata.
        var metaPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.al().c());
        // A vehicleId of -1 means there is no vehicle. Any other value adds a mount packet, so
        // that the client spawns the stand, applies its metadata and seats it as one bundle.
        if(vehicleId != -1)
        {
            var mountPacket = (PacketPlayOutMount) EntityUtil.createMountPacket(viewerIsMounting, vehicleId, entityId);
            return new ClientboundBundlePacket(List.of(spawnPacket, metaPacket, mountPacket));
        }
        return new ClientboundBundlePacket(List.of(spawnPacket, metaPacket));
    }
    @Nullable
    public List dataValuesToDataItems(List<DataWatcher.Item<?>> metadata)
    {
        List dataItems = null;

        for (DataWatcher.Item<?> item : metadata)
        {
            if (dataItems == null)
            {
                dataItems = new ArrayList<>();
            }
            dataItems.add(item.e());
        }

        return dataItems;
    }
    static void sendPacket(Player viewer, Object normalPacket, Object rideOffsetPacket)
    {
        Packets.send(viewer, Protocol.hasNewRideOffset(viewer) ? rideOffsetPacket : normalPacket);
    }
    /**
     * Checks hasNewRideOffset separately for each player in the world, so one world can get both
     * packet variants.
     */
    static void sendPacketToWorld(World world, Object normalPacket, Object rideOffsetPacket)
    {
        for (Player viewer : world.getPlayers())
        {
            sendPacket(viewer, normalPacket, rideOffsetPacket);
        }
    }
}
