/*
 * Drives an armor stand that exists for clients only through packets, backed by an
 * EntityArmorStand object whose fields feed those packets. Spawn, equipment, metadata, rotation
 * and teleport packets are built from that object and from the inherited entityId, position,
 * vehicleId, world and excludedPlayers. They are sent to one player, to players near a location,
 * to a world, or through PacketHelper.broadcast. Equipment is cached in two variants, and each
 * viewer gets one according to ViaVersionHelper.isNewProtocol. Setters only change local state, so
 * the matching send method has to be called afterwards. Rotation broadcasts remember the last
 * values sent and skip ones that have not changed.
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
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Every packet is keyed by the entity id read from armorStand at construction. Positions come from
 * the separate position field, not from armorStand.
 */
public class v1_21_R1 extends AbstractArmorStand
{
    /**
     * Supplies rotation, custom name and metadata values for packets. Its own coordinates are only
     * read once, in the constructor.
     */
    private final EntityArmorStand armorStand;
    /**
     * Holds only poseItem, so metadata packets built from this list carry that single entry.
     */
    private final ImmutableList metadataItems;
    /**
     * Refers to the same object stored in metadataItems, so a value written by setHeadPose is
     * picked up by the next metadata send.
     */
    private final DataWatcher.Item poseItem;
    /**
     * Created lazily on the first metadata send and then reused by both sendMetadataTo and
     * broadcastMetadata.
     */
    private PacketContainer metadataPacket;
    /**
     * These three fields start at 0.0f, so a first broadcastRotation while the head yaw is 0.0
     * sends nothing at all.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;
    /**
     * Viewers for which isNewProtocol is true receive rideEquipmentPacket, and all others receive
     * equipmentPacket.
     */
    private PacketPlayOutEntityEquipment equipmentPacket;
    private PacketPlayOutEntityEquipment rideEquipmentPacket;
    /**
     * A fixed AIR packet that is never reassigned, so hiding a helmet does not disturb the cached
     * equipment.
     */
    private PacketPlayOutEntityEquipment emptyEquipmentPacket;

    @SuppressWarnings({"unchecked"})
    public v1_21_R1(Entity entity, Location location, boolean marker) {
        world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
        float yaw = location.getYaw();
        float pitch = location.getPitch();
        this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        // This id is stored once and keys the equipment, destroy, metadata, spawn and teleport
        // packets.
        this.entityId = armorStand.an();
        this.position = new Position(armorStand.dm().c, armorStand.dm().d, armorStand.dm().e);
        armorStand.t(yaw);
        armorStand.o(yaw);
        armorStand.u(pitch);
        armorStand.v(marker);
        armorStand.f(true);
        armorStand.k(true);
        poseItem = armorStand.ar().b(EntityArmorStand.bI);
        metadataItems = ImmutableList.of(poseItem);
        // All three packets start as AIR. Only equipmentPacket and rideEquipmentPacket are later
        // replaced, by setHelmet or updateHelmet.
        emptyEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR)))));
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR)))));
        rideEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR)))));
    }
    @Override public float getHeadYaw() { return armorStand.dE(); }
    @Override public float getPitch() { return armorStand.dG(); }
    @Override public void setYaw(float yaw){
        armorStand.t(yaw);
        armorStand.o(yaw);
    }
    /**
     * The cast fails with ClassCastException for an entity that is not a CraftLivingEntity. Field
     * aY of its handle is applied through t and o.
     */
    @Override public void syncYawWith(Entity entity){
        float yaw = (((CraftLivingEntity) entity).getHandle()).aY;
        armorStand.t(yaw);
        armorStand.o(yaw);
    }
    /**
     * Only the stored value changes and no packet is sent; the new value reaches clients on the
     * next sendMetadataTo or broadcastMetadata. An unchanged value skips the write.
     */
    @Override public void setHeadPose(Player player, float x, float y, float z){
        Vector3f oldValue = (Vector3f) poseItem.b();
        if (oldValue.b() == x && oldValue.c() == y && oldValue.d() == z) return;
        poseItem.a(new Vector3f(x, y, z));
    }
    /**
     * vehicleId is shared state read by createSpawnBundle, with -1 meaning none. For example, a
     * vehicle with id 42 yields a bundle of spawn, metadata and mount, sent to the world minus
     * excludedPlayers.
     */
    @Override public void updateEntity(Entity vehicle){
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        PacketHelper.sendToWorld(world, excludedPlayers, createSpawnBundle(false));
    }
    /**
     * Passing null sets vehicleId to -1, which drops any earlier vehicle and sends a bundle
     * without a mount packet.
     */
    @Override public void spawnInWorld(){
        updateEntity(null);
    }
    /**
     * Unlike spawning, this goes through PacketHelper.broadcast with no world or exclusion list
     * passed.
     */
    @Override public void destroy(){
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }
    /**
     * Builds the sendIntPacket result from the passenger handle's an() value and this entityId
     * with flag false. It is sent to players near the passenger rather than to the world.
     */
    @Override public void spawnFor(Entity passenger){
        Packet packet = (Packet) PacketManager.getNmsHandler().sendIntPacket(
                false,
                ((CraftEntity) passenger).getHandle().an(),
                entityId
        );
        PacketHelper.sendNearby(passenger.getLocation(), packet);
    }
    @Override public void hideFrom(Player player){
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
    }
    /**
     * Overwrites the shared vehicleId, which stays set until the next updateEntity or
     * spawnForPlayer call. Passes true to createSpawnBundle, unlike updateEntity.
     */
    @Override public void spawnForPlayer(Player player, Entity vehicle){
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        PacketHelper.sendRawPacket(player, createSpawnBundle(true));
    }
    @Override public void showTo(Player player){
        spawnForPlayer(player, null);
    }
    /**
     * Both cached variants now point to one packet, so later resends give every viewer the same
     * item until updateHelmet splits them again.
     */
    @Override public void setHelmet(org.bukkit.inventory.ItemStack bukkitItem){
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem))));
        rideEquipmentPacket = equipmentPacket;
        PacketHelper.sendToWorld(world, excludedPlayers, equipmentPacket);
    }
    /**
     * Goes to every player in the world, and excludedPlayers is not consulted here.
     */
    @Override public void resendEquipment(){
        sendPacketToWorld(world, equipmentPacket, rideEquipmentPacket);
    }
    /**
     * A one-off packet; the cached equipment packets stay untouched.
     */
    @Override public void sendHelmetTo(Player player, org.bukkit.inventory.ItemStack bukkitItem){
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)))));
    }
    @Override public void sendEquipmentTo(Player player){
        // Returns early when the e() list of the cached packet has no entries.
        if (equipmentPacket.e().size() == 0) return;//nothing to resend without equipment
        sendPacket(player, equipmentPacket, rideEquipmentPacket);
    }
    @Override public void hideHelmetFrom(Player player){
        // Because the cached helmet packets are kept, a later sendEquipmentTo restores the item
        // for this player.
        PacketHelper.sendRawPacket(player, emptyEquipmentPacket);
    }
    /**
     * The parameter shadows the vehicleId field, which is left unchanged. armorStand.an() is
     * passed first and the given id second, with flag true.
     */
    @Override public void mountFor(final Player viewer, int vehicleId){
        PacketHelper.sendRawPacket(viewer,  PacketManager.getNmsHandler().sendIntPacket(true, armorStand.an(), vehicleId));
    }
    /**
     * Field 0 is written only once, when the container is created. Field 1 is rebuilt on every
     * call, so the current poseItem value is sent.
     */
    @Override public void sendMetadataTo(Player viewer){
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        PacketHelper.sendContainer(viewer, metadataPacket, false);
    }
    /**
     * Shares the cached container with sendMetadataTo and sends it to players near center,
     * excluding excludedPlayers.
     */
    public void broadcastMetadata(Location center) {
        if (metadataPacket == null) {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        PacketHelper.sendContainerNearby(center, excludedPlayers, metadataPacket, false);
    }
    /**
     * Caches both variants separately, then gives each world player one of them. The loop matches
     * sendPacketToWorld and does not consult excludedPlayers.
     */
    @Override public void updateHelmet(org.bukkit.inventory.ItemStack bukkitItem, org.bukkit.inventory.ItemStack rideBukkitItem) {
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem))));
        rideEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(rideBukkitItem))));
        for (Player viewer : world.getPlayers())
        {
            PacketHelper.sendRawPacket(viewer, ViaVersionHelper.isNewProtocol(viewer) ? rideEquipmentPacket : equipmentPacket);
        }
    }
    /**
     * Picks the item per viewer and builds a fresh packet; the caches are not updated.
     */
    @Override public void updateHelmetFor(Player viewer, org.bukkit.inventory.ItemStack bukkitItem, org.bukkit.inventory.ItemStack rideBukkitItem) {
        PacketHelper.sendRawPacket(viewer, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(ViaVersionHelper.isNewProtocol(viewer) ? rideBukkitItem : bukkitItem)))));
    }
    /**
     * Casting fails for an entity that is not a CraftEntity. Setting the name and calling p(true)
     * change only armorStand until the packed list is broadcast.
     */
    @Override public void setCustomNameFrom(Entity owner) {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) owner).getHandle();
        // Use the owner's name as custom name
        var nmsCustomName = nmsEntity.S_();
        armorStand.b(nmsCustomName);
        armorStand.p(true);
        // Get metadata packed items
        List packedItems = armorStand.ar().b();
        // A null list means nothing is broadcast, although armorStand has still been changed.
        if (packedItems == null) return; // No packed items
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.an(), packedItems));
    }
    @Override public void setCustomNameVisible(boolean visible) {
        // When cE() is already true and visible is requested, nothing is sent. A request with
        // false always reaches p and the broadcast.
        if (armorStand.cE() && visible) return;
        armorStand.p(visible);
        // Get metadata packed items
        List packedItems = armorStand.ar().b();
        if (packedItems == null) return; // No packed items
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.an(), packedItems));
    }
    @Override public void broadcastRotation(Location center) {
        // Nothing is sent while the head yaw is unchanged
        if (armorStand.dE() == lastHeadYaw)
            return;
        lastHeadYaw = armorStand.dE();
        PacketHelper.sendNearby(center, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dE())));
        // The look packet needs a changed head yaw first and then a changed ct() or dG(). For
        // example, a head yaw steady at 90 while ct() changes sends nothing.
        if (armorStand.ct() == lastYaw && armorStand.dG() == lastPitch)
            return;
        lastYaw = armorStand.ct();
        lastPitch = armorStand.dG();
        PacketHelper.sendNearby(center, createLookPacket());
    }
    /**
     * Uses the world argument instead of the field and applies no exclusion list. It shares the
     * same last-sent caches as broadcastRotation.
     */
    @Override public void broadcastRotationIn(World world) {
        // Same as broadcastRotation, sent to the whole world.
        if (armorStand.dE() == lastHeadYaw)
            return;
        lastHeadYaw = armorStand.dE();
        PacketHelper.sendToWorld(world, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dE())));
        if (armorStand.ct() == lastYaw && armorStand.dG() == lastPitch)
            return;
        lastYaw = armorStand.ct();
        lastPitch = armorStand.dG();
        PacketHelper.sendToWorld(world, createLookPacket());
    }
    /**
     * Sends both packets unconditionally and leaves the last-sent caches untouched, so later
     * broadcasts are unaffected.
     */
    @Override public void sendRotationTo(Player player) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dE())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }
    /**
     * ct() and dG() are converted with ReflectionUtils.toAngleByte. The id comes from
     * armorStand.an() rather than the entityId field.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                armorStand.an(),
                ReflectionUtils.toAngleByte(armorStand.ct()),
                ReflectionUtils.toAngleByte(armorStand.dG()),
                false
        );
    }
    /**
     * Changes local state only; teleportInWorld or sendTeleportTo must follow for clients to see
     * it.
     */
    @Override public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        this.position.set(x, y, z);
        this.armorStand.u(pitch);
        this.armorStand.t(yaw);
        this.armorStand.o(yaw);
    }
    /**
     * Only the cached position changes, not armorStand, and it is sent by the next teleport or
     * spawn packet.
     */
    @Override public void setPosition(double x, double y, double z)
    {
        this.position.set(x, y, z);
    }
    @Override public void teleportInWorld()
    {
        PacketHelper.sendToWorld(world, excludedPlayers, createTeleportPacket());
    }
    @Override public void sendTeleportTo(Player viewer)
    {
        PacketHelper.sendRawPacket(viewer, createTeleportPacket());
    }
    /**
     * A fresh unpooled buffer is filled in a fixed order: id, x, y, z, two angle bytes, then a
     * boolean. Reordering these writes changes what the v1_21_R1 packet helper receives. The
     * helper's result is cast to the teleport type.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        PacketDataSerializer packetByteBuf = new PacketDataSerializer(Unpooled.buffer());
        packetByteBuf.c(entityId);
        packetByteBuf.a(position.x);
        packetByteBuf.a(position.y);
        packetByteBuf.a(position.z);
        packetByteBuf.k(ReflectionUtils.toAngleByte(armorStand.ct()));
        packetByteBuf.k(ReflectionUtils.toAngleByte(armorStand.dG()));
        packetByteBuf.a(false); // onGround
        return (PacketPlayOutEntityTeleport) dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createTeleportPacket(packetByteBuf);
    }
    @Override public Object getHandle() {
        return armorStand;
    }
    /**
     * The flag is only forwarded to sendIntPacket. The spawn packet takes its coordinates from
     * position, and the metadata comes from ar().c().
     */
    private ClientboundBundlePacket createSpawnBundle(boolean viewerIsMounting) {
        var spawnPacket = new PacketPlayOutSpawnEntity(
                armorStand.an(),
                armorStand.cz(),
                position.x,
                position.y,
                position.z,
                armorStand.dG(),
                armorStand.dE(),
                armorStand.am(),
                0,
                armorStand.dr(),
                armorStand.ba
        );
        var metaPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.ar().c());
        if (vehicleId != -1)
        {
            var mountPacket = (PacketPlayOutMount) PacketManager.getNmsHandler().sendIntPacket(viewerIsMounting, vehicleId, entityId);
            // The packets keep list order inside one bundle, so metadata and mount come after the
            // spawn.
            return new ClientboundBundlePacket(List.of(spawnPacket, metaPacket, mountPacket));
        }
        return new ClientboundBundlePacket(List.of(spawnPacket, metaPacket));
    }
    @Nullable
    public List dataValuesToDataItems(List<DataWatcher.Item<?>> metadata) {
        List dataItems = null;
        for (DataWatcher.Item<?> item : metadata) {
            if (dataItems == null)
            {
                dataItems = new ArrayList<>();
            }
            dataItems.add(item.e());
        }
        return dataItems;
    }
    /**
     * Static so both instance paths share the per-viewer choice; isNewProtocol being true selects
     * rideOffsetPacket.
     */
    static void sendPacket(Player viewer, Object normalPacket, Object rideOffsetPacket)
    {
        PacketHelper.sendRawPacket(viewer, ViaVersionHelper.isNewProtocol(viewer) ? rideOffsetPacket : normalPacket);
    }
    /**
     * Applies the per-viewer choice to each player in the world with no exclusion list.
     */
    static void sendPacketToWorld(World world, Object normalPacket, Object rideOffsetPacket)
    {
        for (Player viewer : world.getPlayers())
        {
            sendPacket(viewer, normalPacket, rideOffsetPacket);
        }
    }
}
