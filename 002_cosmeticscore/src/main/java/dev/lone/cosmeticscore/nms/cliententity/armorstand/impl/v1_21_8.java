/*
 * Builds an armor stand object on the server and turns its state into packets sent to chosen
 * players, so those clients see a stand that this code does not add to the world. Setters change
 * the stand itself, the stored position or the cached pose entry, and nothing is sent until a send
 * method runs. The send methods build spawn, metadata, equipment, rotation, teleport and mount
 * packets from that state and send them to the viewers or to one player. Equipment is kept as two
 * packets, one for clients that report the new ride offset and one for the rest, and sendEither
 * picks one per player. Rotation broadcasts are skipped when the values match the last ones sent.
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
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_21_8 extends ClientArmorStand
{
    /**
     * Holds the stand's state; getHandle14 hands it out, and every packet built here reads from
     * it.
     */
    private final EntityArmorStand armorStand;
    /**
     * Wraps only the pose entry, so metadata sent through metadataPacket carries just that one
     * value.
     */
    private final ImmutableList metadataItems;
    private final DataWatcher.Item poseItem;

    /**
     * Created on the first metadata send and reused after that; sendMetadataTo and sendMetadataAt
     * share it and rewrite its value list on each call.
     */
    private PacketContainer metadataPacket;

    /**
     * Values from the last sendRotationAt broadcast, compared against the stand's current values
     * to skip repeated sends.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;
    /**
     * Chosen for clients without the new ride offset, while rideOffsetEquipment is chosen for
     * clients that have it; all three packets start out with air in the same slot.
     */
    private PacketPlayOutEntityEquipment mainHandEquipment;
    private PacketPlayOutEntityEquipment rideOffsetEquipment;
    private PacketPlayOutEntityEquipment clearedEquipment;

    public v1_21_8(Location location, boolean marker)
    {
        world = location.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        float yaw = location.getYaw();
        float pitch = location.getPitch();

        armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        // Taking the id from the stand keeps the spawn, metadata, equipment and mount packets
        // pointed at the same entity.
        entityId = armorStand.ar();

        // The stored position is read back from the stand after construction, and from then on
        // spawn and teleport packets take their coordinates from it.
        this.position = new Position(armorStand.dv().d, armorStand.dv().e, armorStand.dv().f);

        armorStand.v(yaw);
        armorStand.r(yaw);
        armorStand.w(pitch);
        armorStand.v(marker);
        armorStand.g(true);
        armorStand.l(true);

        // This is the stand's own data entry, so setPoseRotation changes it in place and metadata
        // sends read the new value from it.
        this.poseItem = armorStand.au().b(EntityArmorStand.bT);
        this.metadataItems = ImmutableList.of(poseItem);

        // Built here so that sendEquipmentTo and sendClearedEquipmentTo have a packet to send
        // before setItems has been called.
        this.clearedEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));
        this.mainHandEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));
        this.rideOffsetEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))));
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.dP();
    }

    @Override
    public float getYaw()
    {
        return armorStand.dR();
    }

    @Override
    public void setYaw(float yaw)
    {
        armorStand.v(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void copyYawFrom(Entity entity)
    {
        float yaw = ((CraftLivingEntity) entity).getHandle().br;
        armorStand.v(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setPoseRotation(float x, float y, float z)
    {
        Vector3f pose = ((Vector3f) poseItem.b());
        // An unchanged pose returns early; a changed one is written but reaches clients only
        // through sendMetadataTo or sendMetadataAt.
        if (pose.a() == x && pose.b() == y && pose.c() == z)
            return;

        poseItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void sendSpawnToViewers()
    {
        // Uses attach false, while showTo builds the same bundle with attach true.
        Packets.broadcast(world, viewers, createBundle(false));
    }

    @Override
    public void sendDestroyToViewers()
    {
        Packets.broadcast(world, viewers, new PacketPlayOutEntityDestroy(entityId));
        // Passes false to updateMountState, while hideFrom passes true for one player.
        EntityUtil.updateMountState(vehicleId, entityId, false);
    }

    @Override
    public void sendUnmountAt(Entity entity)
    {
        Packet<?> newPacket = (Packet<?>) EntityUtil.createMountPacket(false, vehicleId, entityId);
        Packets.broadcastNear(entity.getLocation(), viewers, newPacket);
    }

    @Override
    public void hideFrom(Player player)
    {
        Packets.sendPacket(player, new PacketPlayOutEntityDestroy(entityId));
        EntityUtil.updateMountState(vehicleId, entityId, true);
    }

    @Override
    public void showTo(Player player)
    {
        Packets.sendPacket(player, createBundle(true));
    }

    @Override
    public void setItem(ItemStack item)
    {
        mainHandEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        Packets.broadcast(world, viewers, mainHandEquipment);
    }

    @Override
    public void sendItemTo(Player player, ItemStack item)
    {
        Packets.sendPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendEquipmentTo(Player player)
    {
        // Returns without sending when e() of the main-hand packet is empty.
        if (mainHandEquipment.e().isEmpty())
            return;

        sendEither(player, mainHandEquipment, rideOffsetEquipment);
    }

    @Override
    public void sendClearedEquipmentTo(Player player)
    {
        Packets.sendPacket(player, clearedEquipment);
    }

    @Override
    public void sendMountTo(Player player, int passengerId)
    {
        Packets.sendPacket(player, EntityUtil.createMountPacket(true, armorStand.ar(), passengerId));
    }

    @Override
    public void sendMetadataTo(Player player)
    {
        // Index 0 is written only once, because the entity id does not change; index 1 is
        // rewritten on every call.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        // metadataItems always holds one entry, so this list is never null here.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        Packets.sendContainer(player, metadataPacket, false);
    }

    @Override
    public void sendMetadataAt(Location location)
    {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        // The container was first built by whichever of the two metadata methods ran first.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataItems));
        Packets.broadcastContainerNear(location, viewers, metadataPacket, false);
    }

    @Override
    public void setItems(ItemStack mainHand, ItemStack rideOffset)
    {
        mainHandEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(mainHand))));
        rideOffsetEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(rideOffset))));

        // The loop skips the players in viewers and sends every other player in the world the
        // packet matching its own client.
        for (Player player : world.getPlayers())
        {
            if (viewers.contains(player))
                continue;

            sendEither(player, mainHandEquipment, rideOffsetEquipment);
        }
    }

    @Override
    public void sendItemsTo(Player player, ItemStack mainHand, ItemStack rideOffset)
    {
        // The item is picked before the packet is built, so only one packet is made, unlike
        // sendEither, which needs both packets prebuilt.
        Packets.sendPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(Protocol.hasNewRideOffset(player) ? rideOffset : mainHand)))));
    }

    @Override
    public void copyDisplayName(Entity owner)
    {
        net.minecraft.world.entity.Entity nmsNamedEntity = ((CraftEntity) owner).getHandle();
        armorStand.b(nmsNamedEntity.Q_());
        armorStand.p(true);
        // Returns without sending when b() gives null; otherwise that list is broadcast as
        // metadata.
        List newData = armorStand.au().b();
        if (newData == null)
            return;
        else
            Packets.broadcast(world, viewers, new PacketPlayOutEntityMetadata(armorStand.ar(), newData));
    }

    @Override
    public void setInvisible(boolean invisible)
    {
        // Returns early only when cP() is already true and invisible is requested; every other
        // case writes the flag and tries a broadcast.
        if (armorStand.cP() && invisible)
            return;

        armorStand.p(invisible);
        List newData = armorStand.au().b();
        if (newData == null)
            return;
        else
            Packets.broadcast(world, viewers, new PacketPlayOutEntityMetadata(armorStand.ar(), newData));
    }

    @Override
    public void sendRotationAt(Location location)
    {
        // When the head value matches the last one sent, the method returns before the look check,
        // so a pitch or yaw change alone is not sent on that call.
        if (armorStand.dP() == lastHeadYaw)
            return;

        lastHeadYaw = armorStand.dP();
        var headPacket = new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dP()));
        Packets.broadcastNear(location, viewers, headPacket);

        // Reached only after a head packet has gone out; the look packet follows only if pitch or
        // yaw also differ from the last values sent.
        if (armorStand.cE() == lastPitch && armorStand.dR() == lastYaw)
            return;

        lastPitch = armorStand.cE();
        lastYaw = armorStand.dR();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        Packets.broadcastNear(location, viewers, lookPacket);
    }

    @Override
    public void sendRotationTo(Player player)
    {
        Packets.sendPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dP())));
        Packets.sendPacket(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Both angles go through Nms.toNmsAngle before packing; the last argument is false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.ar(), Nms.toNmsAngle(armorStand.cE()), Nms.toNmsAngle(armorStand.dR()), false);
    }

    @Override
    public void setPositionRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Only stored state changes here; viewers see it after sendTeleportToViewers or
        // sendTeleportTo.
        this.position.set(x, y, z);
        armorStand.w(pitch);
        armorStand.v(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        this.position.set(x, y, z);
    }

    @Override
    public void sendTeleportToViewers()
    {
        Packets.broadcast(world, viewers, createTeleportPacket());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        Packets.sendPacket(player, createTeleportPacket());
    }

    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        // Absolute coordinates come from position, with velocity Vec3D.c and an empty set of
        // relative flags, so no axis is applied as a delta.
        return new PacketPlayOutEntityTeleport(entityId, new PositionMoveRotation(new Vec3D(position.x, position.y, position.z), Vec3D.c, armorStand.cE(), armorStand.dR()), Set.of(), false);
    }

    @Override
    public Object getHandle14()
    {
        return armorStand;
    }

    private ClientboundBundlePacket createBundle(boolean attach)
    {
        // The spawn packet takes its coordinates from position, not from the stand, so setPosition
        // changes are picked up by later spawns.
        var spawnPacket = new PacketPlayOutSpawnEntity(armorStand.ar(), armorStand.cK(), position.x, position.y, position.z, armorStand.dR(), armorStand.dP(), armorStand.ap(), 0, armorStand.dA(), armorStand.bt);
        // c() of the data watcher supplies the values for this full metadata packet, unlike the
        // single pose entry that sendMetadataTo sends.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(this.entityId, armorStand.au().c());

        // A vehicleId of -1 means there is no mount, so the bundle holds only the spawn and
        // metadata packets.
        if (vehicleId != -1)
        {
            PacketPlayOutMount mountPacket = (PacketPlayOutMount) EntityUtil.createMountPacket(attach, vehicleId, entityId);
            // Bundling makes the client handle spawn, metadata and mount as one group, so the
            // mount applies to an entity that already exists.
            return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket, mountPacket));
        }
        return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket));
    }

    public @Nullable List dataValuesToDataItems(List metadata)
    {
        // Returns null for an empty input; otherwise the list holds e() of each item in order, so
        // the single pose entry gives a list of one.
        List list = null;
        for (DataWatcher.Item item : (List<DataWatcher.Item>)metadata)
        {
            if (list == null)
                list = new ArrayList();

            DataWatcher.Item dataWatcherItem = item;
            list.add(dataWatcherItem.e());
        }
        return list;
    }

    static void sendEither(Player player, Object oldPacket, Object newPacket)
    {
        // Clients that report the new ride offset get newPacket and all others get oldPacket.
        Packets.sendPacket(player, Protocol.hasNewRideOffset(player) ? newPacket : oldPacket);
    }

    static void sendEitherToWorld(World world, Object oldPacket, Object newPacket)
    {
        // Unlike setItems, this sends to every player in the world, viewers included.
        for (Player player : world.getPlayers())
        {
            sendEither(player, oldPacket, newPacket);
        }
    }
}
