/*
 * Shows a server-side EntityArmorStand to clients through packets built here: spawn bundles,
 * equipment, metadata, rotation, teleport and destroy. The NMS entity holds rotation, flags, name
 * and pose data, while the inherited position field holds the coordinates that spawn and teleport
 * packets read. Setters change only local state, so a later send or broadcast call must push the
 * change to clients. Equipment is kept as a regular packet and a riding packet, and
 * ViaVersionHelper.isNewProtocol decides which one each receiver gets.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Vector3f;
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
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_21_R3 extends AbstractArmorStand
{
    /**
     * Source of rotation, flags, name and watched data for the packets built here. Its own
     * coordinates are not read after construction.
     */
    final private EntityArmorStand armorStand;
    /**
     * Holds only armorPoseItem, so the metadata sends built from this list carry that one entry
     * and nothing else.
     */
    final private ImmutableList<DataWatcher.Item<?>> watchedItems;
    final private DataWatcher.Item<Vector3f> armorPoseItem;

    /**
     * Created on first use and shared by sendMetadataTo and sendMetadataToViewers. Field 0 is
     * written once; field 1 is rewritten on every send.
     */
    private PacketContainer metadataPacket;

    /**
     * Last values that broadcastRotation or broadcastRotationIn sent. They start at 0, so a first
     * broadcast with head yaw 0 sends nothing.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;

    /**
     * Sent to clients for which isNewProtocol is false. rideEquipmentPacket goes to the others,
     * and clearEquipmentPacket keeps AIR in slot f.
     */
    private PacketPlayOutEntityEquipment equipmentPacket;
    private PacketPlayOutEntityEquipment rideEquipmentPacket;
    private PacketPlayOutEntityEquipment clearEquipmentPacket;

    public v1_21_R3(org.bukkit.entity.Entity entity, Location location, boolean marker)
    {
        super();
        // Sets the inherited Bukkit world that world-wide sends use; the local below shadows it
        // with the server handle.
        this.world = location.getWorld();

        WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
        float yaw = location.getYaw();
        float pitch = location.getPitch();

        armorStand = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        // The id and starting position are copied once. Later moves update only the Position
        // object, not the NMS entity.
        entityId = armorStand.ar();
        position = new Position(armorStand.dt().d, armorStand.dt().e, armorStand.dt().f);

        // Yaw is passed to both v and q, the same pairing used by setYaw, syncYawWith and
        // setPositionAndRotation.
        armorStand.v(yaw);
        armorStand.q(yaw);
        armorStand.w(pitch);
        
        // This is the boolean overload of v, taking the marker flag, not the float one used for
        // yaw.
        armorStand.v(marker);
        armorStand.f(true);
        armorStand.k(true);

        // Live data item for bJ; setHeadPose writes into it, and the next metadata send reads from
        // it.
        armorPoseItem = armorStand.au().b(EntityArmorStand.bJ);
        watchedItems = ImmutableList.of(armorPoseItem);

        // All three start as AIR in slot f, so equipment sends before any helmet is set show AIR.
        clearEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(
                        EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))
                )
        ));

        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(
                        EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))
                )
        ));
        rideEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(
                        EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))
                )
        ));
    }

    @Override
    public float getHeadYaw() {
        return armorStand.dL();
    }

    @Override
    public float getPitch() {
        return armorStand.dN();
    }

    /**
     * Changes local rotation only; broadcastRotation or sendRotationTo must follow for clients to
     * see it.
     */
    @Override
    public void setYaw(float newYaw)
    {
        armorStand.v(newYaw);
        armorStand.q(newYaw);
    }

    @Override
    public void syncYawWith(org.bukkit.entity.Entity bukkitEntity)
    {
        // The cast throws ClassCastException if the given entity is not a living entity.
        net.minecraft.world.entity.EntityLiving entity = ((CraftLivingEntity) bukkitEntity).getHandle();

        final float yaw = entity.aX;
        armorStand.v(yaw);
        armorStand.q(yaw);
    }

    @Override
    public void setHeadPose(Player player, float x, float y, float z)
    {
        Vector3f existingPose = armorPoseItem.b();
        // Exact float comparison; an unchanged pose skips the write. No packet is sent here,
        // because the metadata send methods carry the pose.
        if (existingPose.b() == x
            && existingPose.c() == y
            && existingPose.d() == z)
        {
            return;
        }
        armorPoseItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void updateEntity(org.bukkit.entity.Entity vehicle) {
        // -1 means no vehicle, and spawnBundle then leaves out the mount packet. This assignment
        // must come before spawnBundle reads vehicleId.
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        PacketHelper.sendToWorld(world, excludedPlayers, spawnBundle(false));
    }
    @Override
    public void spawnInWorld() {
        // Passing null clears vehicleId for this object, so later spawns and destroy see no
        // vehicle.
        updateEntity(null);
    }
    @Override
    public void destroy() {
        // Destroy goes to every non-excluded player in the world, and the passenger link is then
        // removed with flag false; hideFrom passes true instead.
        PacketHelper.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityDestroy(entityId));
        PacketManager.removePassenger(vehicleId, entityId, false);
    }

    @Override
    public void spawnFor(org.bukkit.entity.Entity bukkitEntity) {
        // Sends only the result of sendIntPacket with the stored ids, not a spawn packet, to
        // players near the given entity.
        Packet packet = (Packet) PacketManager.getNmsHandler().sendIntPacket(false, vehicleId, entityId);
        PacketHelper.sendNearby(bukkitEntity.getLocation(), excludedPlayers, packet);
    }

    @Override
    public void hideFrom(Player player) {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
        PacketManager.removePassenger(vehicleId, entityId, true);
    }

    @Override
    public void spawnForPlayer(Player player, org.bukkit.entity.Entity vehicle) {
        // Overwrites the shared vehicleId, which also affects later updateEntity, spawnFor and
        // destroy calls.
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        PacketHelper.sendRawPacket(player, spawnBundle(true));
    }

    @Override
    public void showTo(Player player) {
        spawnForPlayer(player, null);
    }

    @Override
    public void setHelmet(ItemStack item) {
        // Both stored packets become the same object, so clients on either protocol receive this
        // item. The packet goes out at once to non-excluded players in the world.
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(
                        EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(item)
                )
        ));
        rideEquipmentPacket = equipmentPacket;
        PacketHelper.sendToWorld(world, excludedPlayers, equipmentPacket);
    }

    @Override
    public void resendEquipment() {
        // Goes through sendPacketToWorld, which reaches every player in the world because it does
        // not consult excludedPlayers.
        sendPacketToWorld(world, equipmentPacket, rideEquipmentPacket);
    }

    @Override
    public void sendHelmetTo(Player player, ItemStack itemStack)
    {
        // One-off packet for this player; the stored equipment packets are left unchanged.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityEquipment(entityId, List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(itemStack)
                        )))
        );
    }

    @Override
    public void sendEquipmentTo(Player player) {
        // Nothing is sent when e() on the regular packet is empty.
        if(equipmentPacket.e().isEmpty()) return;

        sendPacketTo(player, equipmentPacket, rideEquipmentPacket);
    }

    @Override
    public void hideHelmetFrom(Player player) {
        // clearEquipmentPacket is not reassigned after construction, so this always sends AIR in
        // slot f.
        PacketHelper.sendRawPacket(player, clearEquipmentPacket);
    }

    @Override
    public void mountFor(Player player, int passengerId)
    {
        // The stand's own id goes first and passengerId second here. In spawnBundle, vehicleId
        // comes first and this stand's id second.
        var attachPacket = PacketManager.getNmsHandler().sendIntPacket(
                true,
                armorStand.ar(),
                passengerId
        );
        PacketHelper.sendRawPacket(player, attachPacket);
    }

    @Override
    public void sendMetadataTo(Player player) {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId); // We can precompute entity
        }
        // Rebuilt on every call so that the latest pose from setHeadPose goes out. watchedItems
        // has one entry, so the list is never null here.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(watchedItems));
        PacketHelper.sendContainer(player, metadataPacket, false);
    }

    /**
     * Same as sendMetadataTo, but the packet goes to players near location, skipping
     * excludedPlayers.
     */
    public void sendMetadataToViewers(Location location) {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId); // We can precompute entity
        }
        metadataPacket.getModifier().write(1, dataValuesToDataItems(watchedItems));
        PacketHelper.sendContainerNearby(location, excludedPlayers, metadataPacket, false);
    }

    @Override
    public void updateHelmet(ItemStack item, ItemStack rideItem)
    {
        // Unlike setHelmet, the regular and riding items differ, and the loop below sends each
        // non-excluded player the one that matches their protocol.
        equipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(
                        EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(item)
                )
        ));

        rideEquipmentPacket = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(
                        EnumItemSlot.f,
                        CraftItemStack.asNMSCopy(rideItem)
                )
        ));

        for (Player player : world.getPlayers())
        {
            if(excludedPlayers.contains(player)) continue;

            sendPacketTo(player, equipmentPacket, rideEquipmentPacket);
        }
    }

    @Override
    public void updateHelmetFor(Player player, ItemStack regular, ItemStack ride)
    {
        // Picks ride or regular per player without storing either item, so resendEquipment still
        // sends the stored packets.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityEquipment(entityId, List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(
                                        ViaVersionHelper.isNewProtocol(player) ? ride : regular
                                )
                        )))
        );
    }

    @Override
    public void setCustomNameFrom(org.bukkit.entity.Entity owner)
    {
        net.minecraft.world.entity.Entity entity = ((CraftEntity) owner).getHandle();
        // Copies p_() from the owner into this stand with b, then calls p(true) before reading the
        // changed values.
        armorStand.b(entity.p_());
        armorStand.p(true);

        // If b() returns null, the local changes stay but no metadata packet is sent.
        var values = armorStand.au().b();
        if (values == null) return;


        var p = new PacketPlayOutEntityMetadata(
                armorStand.ar(), values
        );
        PacketHelper.sendToWorld(world, excludedPlayers, p);
    }

    @Override
    public void setCustomNameVisible(boolean visible)
    {
        // Returns early only when cL() is already true and visible is requested; a false argument
        // always goes through.
        if(armorStand.cL() && visible) return;

        armorStand.p(visible);

        var values = armorStand.au().b();
        if (values == null) return;

        var p = new PacketPlayOutEntityMetadata(
                armorStand.ar(), values
        );
        PacketHelper.sendToWorld(world, excludedPlayers, p);
    }

    @Override
    public void broadcastRotation(Location location)
    {
        // Head yaw is compared with the last sent value. If it has not changed, the method returns
        // before the yaw and pitch check, so a change in only cA or dN is not sent here.
        if(armorStand.dL() == lastHeadYaw) return;
        lastHeadYaw = armorStand.dL();

        var p = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dL()));
        PacketHelper.sendNearby(location, excludedPlayers, p);

        // Second gate: the look packet goes out only when cA or dN differs from the last values
        // sent.
        if(armorStand.cA() == lastYaw && armorStand.dN() == lastPitch) return;
        lastYaw = armorStand.cA();
        lastPitch = armorStand.dN();

        PacketHelper.sendNearby(location, excludedPlayers, lookPacket());
    }

    /**
     * Shares the last-sent fields with broadcastRotation, so a send from either method suppresses
     * the same values in the other. The parameter world shadows the field.
     */
    @Override
    public void broadcastRotationIn(World world)
    {
        // Same as broadcastRotation, sent to the whole world.
        if(armorStand.dL() == lastHeadYaw) return;
        lastHeadYaw = armorStand.dL();

        var p = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dL()));
        PacketHelper.sendToWorld(world, excludedPlayers, p);

        if(armorStand.cA() == lastYaw && armorStand.dN() == lastPitch) return;
        lastYaw = armorStand.cA();
        lastPitch = armorStand.dN();

        PacketHelper.sendToWorld(world, excludedPlayers, lookPacket());
    }

    @Override
    public void sendRotationTo(Player player)
    {
        // Sent unconditionally and without updating the last-sent fields, so later broadcasts
        // still compare against what was last broadcast.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dL())));
        PacketHelper.sendRawPacket(player, lookPacket());
    }

    /**
     * Look packet built from cA and dN, converted with ReflectionUtils.toAngleByte, with false as
     * the last argument.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket() {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                armorStand.ar(),
                ReflectionUtils.toAngleByte(armorStand.cA()),
                ReflectionUtils.toAngleByte(armorStand.dN()),
                false
        );
    }
    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Coordinates go only to position. Pitch goes to w, and yaw goes to both v and q; note the
        // argument order, pitch before yaw.
        position.set(x, y, z);

        armorStand.w(pitch);
        armorStand.v(yaw);
        armorStand.q(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z) {
        // No packet is sent; teleportInWorld or sendTeleportTo must follow.
        position.set(x, y, z);
    }

    @Override
    public void teleportInWorld() {
        PacketHelper.sendToWorld(world, excludedPlayers, teleportPacket());
    }
    @Override
    public void sendTeleportTo(Player player) {
        PacketHelper.sendRawPacket(player, teleportPacket());
    }

    /**
     * Builds the packet from position, not from the NMS entity, using Vec3D.c, rotation from cA
     * and dN, an empty set and false.
     */
    private PacketPlayOutEntityTeleport teleportPacket() {
        return new PacketPlayOutEntityTeleport(
                entityId,
                new PositionMoveRotation(
                    new Vec3D(position.x, position.y, position.z), Vec3D.c, armorStand.cA(), armorStand.dN()
                ),
                Set.of(),
                false
        );
    }

    @Override
    public Object getHandle() { return armorStand; }

    /**
     * Bundles the spawn, the metadata and an optional mount into one packet so that they arrive
     * together. showOnly is passed through as the first argument of sendIntPacket.
     */
    private ClientboundBundlePacket spawnBundle(boolean showOnly)
    {
        var spawn = new PacketPlayOutSpawnEntity(
                armorStand.ar(),
                armorStand.cG(),
                position.x, position.y, position.z,
                armorStand.dN(), armorStand.dL(),
                armorStand.aq(),
                0,
                armorStand.dy(),
                armorStand.aZ
        );

        // Uses au().c() rather than watchedItems, so the spawn carries the stand's full data set,
        // including name and flags, not just the pose.
        var updateMeta = new PacketPlayOutEntityMetadata(entityId, armorStand.au().c());
        if (vehicleId != -1)
        {
            var mount = (PacketPlayOutMount) PacketManager.getNmsHandler().sendIntPacket(showOnly, vehicleId, entityId);
            return new ClientboundBundlePacket(List.of(spawn, updateMeta, mount));
        }

        return new ClientboundBundlePacket(List.of(spawn, updateMeta));
    }

    /**
     * Returns null for an empty input list; otherwise it returns e() of each item in order.
     */
    @Nullable
    public List<DataWatcher.c<?>> dataValuesToDataItems(List<DataWatcher.Item<?>> metadata) {
        List<DataWatcher.c<?>> list = null;
        for(DataWatcher.Item<?> item : metadata) {
            if (list == null) {
                list = new ArrayList();
            }
            list.add(item.e());
        }
        return list;
    }


    // Picks the packet matching the client's ride offset handling
    static void sendPacketTo(Player player, Object regularPacket, Object ridingPacket)
    {
        // isNewProtocol true selects the riding packet; false selects the regular one.
        PacketHelper.sendRawPacket(player,
                ViaVersionHelper.isNewProtocol(player) ? ridingPacket : regularPacket
        );
    }
    /**
     * Every player in the world receives a packet, with no check against any exclusion list.
     */
    static void sendPacketToWorld(World world, Object regularPacket, Object ridingPacket)
    {
        for(Player player : world.getPlayers())
        {
            sendPacketTo(player, regularPacket, ridingPacket);
        }
    }
}
