/*
 * Drives an armor stand that exists for clients only: a server-side EntityArmorStand holds its
 * state and entity id, and players are told about it through packets built here. Setters change
 * the stand or the position field without sending anything. The send, spawn, teleport and rotation
 * methods then turn that state into packets for the whole world, an area near a location, or one
 * player, and leave out excludedPlayers when broadcasting. Equipment keeps two cached packets and
 * picks one per player by Protocol.hasNewRideOffset. Rotation and pose updates are skipped when
 * the values have not changed.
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

public class v1_21_6 extends ClientArmorStand
{

    /**
     * Holds the state that every packet reads; entityId is copied from its ar().
     */
    private final EntityArmorStand armorStand;

    /**
     * Holds only the rotation item, so sendMetadataTo and sendMetadataAt send the pose and nothing
     * else.
     */
    private final ImmutableList<DataWatcher.Item<?>> metadataValues;
    private final DataWatcher.Item<Vector3f> rotationItem;
    /**
     * Built on the first metadata send and reused after that. Its entity id is written once, and
     * its value list is rewritten on each send.
     */
    private PacketContainer metadataPacket;

    /**
     * The last values sendHeadRotation put into packets. They start at 0, so a head yaw of exactly
     * 0 is not sent until it changes.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;

    // Items
    private PacketPlayOutEntityEquipment mainHandPacket;
    /**
     * Sent instead of mainHandPacket to players for whom Protocol.hasNewRideOffset is true. Both
     * packets start out holding air.
     */
    private PacketPlayOutEntityEquipment altHandPacket;

    /**
     * A fixed air packet for the same slot f. sendEmptyEquipmentTo uses it whatever items have
     * been set.
     */
    private PacketPlayOutEntityEquipment emptyEquipPacket;

    public v1_21_6(Location location, boolean marker)
    {
        super();

        // The Bukkit world is kept for broadcasts; the NMS handle below is only used to build the
        // stand.
        this.world = location.getWorld();
        WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        float pitch = location.getPitch();
        float yaw = location.getYaw();

        armorStand = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        // entityId and position are fields of ClientArmorStand. Spawn and teleport packets read
        // their coordinates from position, not from the stand.
        entityId = armorStand.ar();
        position = new Position(armorStand.dv().d, armorStand.dv().e, armorStand.dv().f);

        // The yaw goes to both v and r, the same pair that setYaw, copyYawFrom and
        // setPositionRotation call.
        armorStand.v(yaw);
        armorStand.r(yaw);
        armorStand.w(pitch);
        armorStand.v(marker);
        armorStand.g(true);
        armorStand.l(true);

        // Keeps the watcher item itself, so setPose can replace its value and later metadata sends
        // read the current pose.
        rotationItem = armorStand.au().b(EntityArmorStand.bT);
        metadataValues = ImmutableList.of(rotationItem);

        ItemStack emptyItem = new ItemStack(Material.AIR);
        emptyEquipPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(emptyItem))));

        // Both hand packets start as air, which sendEquipmentTo treats as nothing to send until
        // items are set.
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(emptyItem))));
        altHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(emptyItem))));
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.dP();
    }

    @Override
    public float getPitch()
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
    public void setPose(float x, float y, float z)
    {
        // If all three components already match, it returns without replacing the value. For
        // example, calling setPose(0, 90, 0) twice replaces it only once. Nothing is sent from
        // here.
        Vector3f rotation = rotationItem.b();
        if (rotation.a() == x &&
                rotation.b() == y &&
                rotation.c() == z)
        {
            return;
        }

        rotationItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void sendSpawnToViewers()
    {
        // Passes false through createSpawnBundle to createMountPacket; spawnFor passes true.
        Packets.sendToWorld(world, excludedPlayers, createSpawnBundle(false));
    }

    @Override
    public void destroyForViewers()
    {
        Packets.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityDestroy(entityId));
        // Passenger bookkeeping is updated after the destroy packet. It passes false here, and
        // despawnFor passes true.
        EntityUtil.removePassenger(vehicleId, entityId, false);
    }

    @Override
    public void sendMountPacket(Entity bukkitEntity)
    {
        // Broadcasts near the given entity's location rather than to the whole world.
        var mountPacket = (Packet<?>) EntityUtil.createMountPacket(false, vehicleId, entityId);
        Packets.sendNear(bukkitEntity.getLocation(), excludedPlayers, mountPacket);
    }

    @Override
    public void despawnFor(Player player)
    {
        Packets.send(player, new PacketPlayOutEntityDestroy(entityId));
        EntityUtil.removePassenger(vehicleId, entityId, true);
    }

    @Override
    public void spawnFor(Player player)
    {
        Packets.send(player, createSpawnBundle(true));
    }

    @Override
    public void setItem(ItemStack item)
    {
        // Only the main-hand packet is replaced, and altHandPacket keeps its previous value. The
        // broadcast does not check the protocol.
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        Packets.sendToWorld(world, excludedPlayers, mainHandPacket);
    }

    @Override
    public void setItemFor(Player player, ItemStack item)
    {
        Packets.send(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendEquipmentTo(Player player)
    {
        // Returns early when e() on the cached main-hand packet reports empty.
        if (mainHandPacket.e().isEmpty())
        {
            return;
        }

        // mainHandPacket fills the older-protocol argument and altHandPacket the newer one.
        sendPacketTo(player, mainHandPacket, altHandPacket);
    }

    /**
     * Sends packet1_21_6 when Protocol.hasNewRideOffset(player) is true, and packet1_21_1
     * otherwise.
     */
    static void sendPacketTo(Player player, Object packet1_21_1, Object packet1_21_6)
    {
        if (Protocol.hasNewRideOffset(player))
        {
            Packets.send(player, packet1_21_6);
        } else
        {
            Packets.send(player, packet1_21_1);
        }
    }

    /**
     * Goes through every player in the world and does not consult excludedPlayers.
     */
    static void sendPacketToWorld(World world, Object packet1_21_1, Object packet1_21_6)
    {
        for (Player player : world.getPlayers())
        {
            sendPacketTo(player, packet1_21_1, packet1_21_6);
        }
    }

    @Override
    public void sendEmptyEquipmentTo(Player player)
    {
        Packets.send(player, emptyEquipPacket);
    }

    @Override
    public void mountFor(Player player, int passengerEntityId)
    {
        // Here the stand is the vehicle and the given entity id is the passenger, with true passed
        // as the first argument.
        Packets.send(player, EntityUtil.createMountPacket(true, armorStand.ar(), passengerEntityId));
    }

    @Override
    public void sendMetadataTo(Player player)
    {
        // The container is created lazily and shared with sendMetadataAt.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        // Rewritten on each send so the current pose is used. It is passed without sending when
        // the list is empty.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataValues));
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
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataValues));
        Packets.sendContainerNear(location, excludedPlayers, metadataPacket, false);
    }

    @Override
    public void setItems(ItemStack mainHand, ItemStack altHand)
    {
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(mainHand))));
        altHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(altHand))));

        // Each player who is not excluded receives the one packet that matches their protocol.
        for (Player player : world.getPlayers())
        {
            if (excludedPlayers.contains(player))
            {
                continue;
            }
            Packets.send(player, Protocol.hasNewRideOffset(player) ? altHandPacket : mainHandPacket);
        }
    }

    @Override
    public void setItemsFor(Player player, ItemStack oldMainHand, ItemStack newMainHand)
    {
        // Builds a one-off packet and does not cache it. newMainHand goes to players where
        // hasNewRideOffset is true, and oldMainHand goes to the rest.
        Packets.send(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(Protocol.hasNewRideOffset(player) ? newMainHand : oldMainHand)))));
    }

    @Override
    public void copyDisplayName(Entity owner)
    {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) owner).getHandle();
        // Copies the owner's Q_() into the stand through b, then calls p(true), the same call
        // setInvisible makes.
        armorStand.b(nmsEntity.Q_());
        armorStand.p(true);
        // If au().b() returns null, no packet is sent.
        List entityData = armorStand.au().b();
        if (entityData == null)
        {
            return;
        }

        Packets.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityMetadata(armorStand.ar(), entityData));
    }

    @Override
    public void setInvisible(boolean invisible)
    {
        // Check if we are already invisible for the player
        if (armorStand.cP() && invisible)
        {
            return;
        }

        // A request for visible always reaches this point, even when the stand is already visible,
        // so metadata is sent again.
        armorStand.p(invisible);
        List entityData = armorStand.au().b();
        if (entityData == null)
        {
            return;
        }

        Packets.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityMetadata(armorStand.ar(), entityData));
    }

    @Override
    public void sendHeadRotation(Location targetLocation)
    {
        // The whole method is skipped when the head yaw is unchanged, so a change in yaw or pitch
        // alone sends nothing.
        if (armorStand.dP() == lastHeadYaw)
        {
            return;
        }

        lastHeadYaw = armorStand.dP();
        PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, Nms.toAngleByte(armorStand.dP()));
        Packets.sendNear(targetLocation, excludedPlayers, headRotationPacket);

        // The look packet is sent only when yaw or pitch differ from the values last recorded.
        if (armorStand.cE() != lastYaw || armorStand.dR() != lastPitch)
        {
            lastYaw = armorStand.cE();
            lastPitch = armorStand.dR();

            var lookPacket = createLookPacket();
            Packets.sendNear(targetLocation, excludedPlayers, lookPacket);
        }
    }

    @Override
    public void sendRotationTo(Player player)
    {
        // Sends head and body rotation every time, with no check against the last values, so a new
        // viewer gets the full state.
        Packets.send(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toAngleByte(armorStand.dP())));
        Packets.send(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Angles are packed with Nms.toAngleByte; the last argument is false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.ar(), Nms.toAngleByte(armorStand.cE()), Nms.toAngleByte(armorStand.dR()), false);
    }

    @Override
    public void setPositionRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Only the stored state changes here. Viewers see it after sendTeleportToViewers or
        // sendTeleportTo.
        position.set(x, y, z);
        armorStand.w(pitch);
        armorStand.v(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Rotation is left as it is, and nothing is sent until a teleport method runs.
        position.set(x, y, z);
    }

    @Override
    public void sendTeleportToViewers()
    {
        Packets.sendToWorld(world, excludedPlayers, createTeleportPacket());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        Packets.send(player, createTeleportPacket());
    }

    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        // Uses the position field with the stand's cE() and dR() angles and Vec3D.c_2 as the
        // second vector.
        PositionMoveRotation change = new PositionMoveRotation(new Vec3D(position.x, position.y, position.z), Vec3D.c_2, armorStand.cE(), armorStand.dR());
        // Passes an empty flag set, so no component is marked relative.
        return new PacketPlayOutEntityTeleport(entityId, change, java.util.Set.of(), false);
    }

    @Override
    public Object getNmsEntity()
    {
        return armorStand;
    }

    private ClientboundBundlePacket createSpawnBundle(boolean setPlayer)
    {
        // The coordinates come from position, so a spawn reflects the latest setPosition even
        // without a teleport.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(armorStand.ar(), armorStand.cK(), position.x, position.y, position.z, armorStand.dR(),
                armorStand.dP(), armorStand.ap(), 0, armorStand.dA(), armorStand.bt);

        // c() supplies the metadata list for the spawn, separate from the rotation-only list used
        // by sendMetadataTo.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.au().c());

        // A vehicleId of -1 means there is no vehicle, so the bundle holds only the spawn and
        // metadata packets. Otherwise the mount packet is added last, after the entity exists for
        // the client.
        if (vehicleId != -1)
        {
            var mountPacket = (PacketPlayOutMount) EntityUtil.createMountPacket(setPlayer, vehicleId, entityId);
            return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket, mountPacket));
        }
        return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket));
    }

    @Nullable
    public List<Object> dataValuesToDataItems(List<DataWatcher.Item<?>> dataValues)
    {
        // Returns null for an empty input list. Otherwise it returns one e() value per item, in
        // order; with metadataValues that is a list of size 1.
        List<Object> packedItems = null;
        for (DataWatcher.Item<?> dataValue : dataValues)
        {
            if (packedItems == null)
            {
                packedItems = new ArrayList<>();
            }
            packedItems.add(dataValue.e());
        }

        return packedItems;
    }
}
