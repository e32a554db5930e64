/*
 * Drives an armor stand that exists for clients only through packets. It builds a server
 * EntityArmorStand, which no code here adds to the world, and reads its id, angles and watcher
 * values to build packets. Spawning sends a bundle of spawn, full metadata and, when vehicleId is
 * not -1, a mount packet. Equipment uses two cached packets: clients ViaVersionHelper reports as
 * new protocol get altHandPacket, all others mainHandPacket. position, vehicleId and the last-sent
 * angles are shared: setters and spawn calls write them, and teleport, destroy and rotation
 * broadcasts read them.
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
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_21_R5 extends AbstractArmorStand
{

    /**
     * Source of the entity id, angles and data-watcher values for every packet built here.
     */
    private final EntityArmorStand armorStand;

    /**
     * One-element list holding rotationItem, which is the only value the metadata senders write.
     */
    private final ImmutableList<DataWatcher.Item<?>> metadataValues;
    /**
     * Watcher entry for EntityArmorStand.bT; setHeadPose writes it and the metadata senders read
     * it.
     */
    private final DataWatcher.Item<Vector3f> rotationItem;
    /**
     * Created on first metadata send; the id in field 0 is written once and field 1 is rewritten
     * each time.
     */
    private PacketContainer metadataPacket;

    /**
     * Last angles broadcast. They start at 0, so a head yaw of 0 sends nothing until it changes.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;

    // Items
    private PacketPlayOutEntityEquipment mainHandPacket;
    /**
     * Sent instead of mainHandPacket to clients isNewProtocol reports as new.
     */
    private PacketPlayOutEntityEquipment altHandPacket;

    /**
     * AIR packet used only by hideHelmetFrom and never replaced.
     */
    private PacketPlayOutEntityEquipment emptyEquipPacket;

    public v1_21_R5(Entity entity, Location location, boolean marker)
    {
        super();

        // Keeps the Bukkit world for broadcasts; the local below shadows it and is used only for
        // construction.
        this.world = location.getWorld();
        WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        float pitch = location.getPitch();
        float yaw = location.getYaw();

        armorStand = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        // Every packet here, including those from PacketManager, refers to this id.
        entityId = armorStand.ar();
        // position starts at the entity's coordinates; after this only setPosition and
        // setPositionAndRotation change it.
        position = new Position(armorStand.dv().d, armorStand.dv().e, armorStand.dv().f);

        // Yaw goes to both v and r, the same pair setYaw and syncYawWith call; marker is passed to
        // v as well.
        armorStand.v(yaw);
        armorStand.r(yaw);
        armorStand.w(pitch);
        armorStand.v(marker);
        armorStand.g(true);
        armorStand.l(true);

        // Keeping the item reference lets setHeadPose and the metadata senders use it without
        // another lookup.
        rotationItem = armorStand.au().b(EntityArmorStand.bT);
        metadataValues = ImmutableList.of(rotationItem);

        // All three packets start with the same AIR content; setHelmet and updateHelmet replace
        // only the latter two.
        ItemStack emptyItem = new ItemStack(Material.AIR);
        emptyEquipPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(emptyItem))));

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
    public void syncYawWith(Entity entity)
    {
        // Throws ClassCastException unless the entity is a CraftLivingEntity; its br value is
        // copied as yaw.
        float yaw = ((CraftLivingEntity) entity).getHandle().br;
        armorStand.v(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setHeadPose(Player player, float x, float y, float z)
    {
        Vector3f rotation = rotationItem.b();
        // The comparison is exact; a new pose is stored only locally and needs a metadata send to
        // reach clients.
        if (rotation.a() == x &&
                rotation.b() == y &&
                rotation.c() == z)
        {
            return;
        }

        rotationItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void updateEntity(Entity vehicle)
    {
        // A null vehicle maps to -1, so createSpawnBundle adds no mount packet.
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        // Sends the whole bundle again, so spawn and remount arrive together.
        PacketHelper.sendToWorld(world, excludedPlayers, createSpawnBundle(false));
    }

    @Override
    public void spawnInWorld()
    {
        // Passing null also resets vehicleId to -1.
        updateEntity(null);
    }

    @Override
    public void destroy()
    {
        PacketHelper.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityDestroy(entityId));
        // removePassenger gets the last stored vehicleId, which may be -1.
        PacketManager.removePassenger(vehicleId, entityId, false);
    }

    @Override
    public void spawnFor(Entity bukkitEntity)
    {
        // Only the mount packet goes out, to players near the entity; no spawn packet is sent.
        var mountPacket = (Packet<?>) PacketManager.getNmsHandler().sendIntPacket(false, vehicleId, entityId);
        PacketHelper.sendNearby(bukkitEntity.getLocation(), excludedPlayers, mountPacket);
    }

    @Override
    public void hideFrom(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
        // Mirrors destroy for one player, passing true to removePassenger.
        PacketManager.removePassenger(vehicleId, entityId, true);
    }

    @Override
    public void spawnForPlayer(Player player, Entity vehicle)
    {
        // vehicleId is shared, so this also changes what later world-wide calls use.
        vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
        PacketHelper.sendRawPacket(player, createSpawnBundle(true));
    }

    @Override
    public void showTo(Player player)
    {
        // Passing null resets the shared vehicleId to -1.
        spawnForPlayer(player, null);
    }

    @Override
    public void setHelmet(ItemStack item)
    {
        // Both cached packets get the item, so every client gets it through sendEquipmentTo.
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        // Same packet object in both fields, so the protocol choice makes no difference until
        // updateHelmet.
        altHandPacket = mainHandPacket;
        PacketHelper.sendToWorld(world, excludedPlayers, mainHandPacket);
    }

    @Override
    public void resendEquipment()
    {
        // sendPacketToWorld covers every player in the world and takes no exclusion set.
        sendPacketToWorld(world, mainHandPacket, altHandPacket);
    }

    @Override
    public void sendHelmetTo(Player player, ItemStack item)
    {
        // One-off packet; the cached packets stay as they were, so resendEquipment sends the
        // cached item again.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)))));
    }

    @Override
    public void sendEquipmentTo(Player player)
    {
        // Sends nothing when the item list from e() is empty.
        if (mainHandPacket.e().isEmpty())
        {
            return;
        }

        sendPacketTo(player, mainHandPacket, altHandPacket);
    }

    /**
     * packet1_21_6 goes to new-protocol clients and packet1_21_1 to the rest.
     */
    static void sendPacketTo(Player player, Object packet1_21_1, Object packet1_21_6)
    {
        if (ViaVersionHelper.isNewProtocol(player))
        {
            PacketHelper.sendRawPacket(player, packet1_21_6);
        } else
        {
            PacketHelper.sendRawPacket(player, packet1_21_1);
        }
    }

    static void sendPacketToWorld(World world, Object packet1_21_1, Object packet1_21_6)
    {
        for (Player player : world.getPlayers())
        {
            sendPacketTo(player, packet1_21_1, packet1_21_6);
        }
    }

    @Override
    public void hideHelmetFrom(Player player)
    {
        // The AIR packet goes to the player whatever protocol the client uses.
        PacketHelper.sendRawPacket(player, emptyEquipPacket);
    }

    @Override
    public void mountFor(Player player, int passengerId)
    {
        // Here the stand is the vehicle and passengerId rides it, the reverse of the mount in
        // createSpawnBundle.
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().sendIntPacket(true, armorStand.ar(), passengerId));
    }

    @Override
    public void sendMetadataTo(Player player)
    {
        // The container is shared with sendMetadataAt; whichever method runs first creates it.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        // metadataValues always has one element, so field 1 gets a one-item list, never null.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataValues));
        PacketHelper.sendContainer(player, metadataPacket, false);
    }

    public void sendMetadataAt(Location location)
    {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        metadataPacket.getModifier().write(1, dataValuesToDataItems(metadataValues));
        // Reaches players near the location, minus excluded players.
        PacketHelper.sendContainerNearby(location, excludedPlayers, metadataPacket, false);
    }

    @Override
    public void updateHelmet(ItemStack mainHand, ItemStack altHand)
    {
        // Unlike setHelmet, the two cached packets can hold different items.
        mainHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(mainHand))));
        altHandPacket = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(altHand))));

        for (Player player : world.getPlayers())
        {
            if (excludedPlayers.contains(player))
            {
                continue;
            }
            // Each non-excluded player gets the packet its protocol needs.
            PacketHelper.sendRawPacket(player, ViaVersionHelper.isNewProtocol(player) ? altHandPacket : mainHandPacket);
        }
    }

    @Override
    public void updateHelmetFor(Player player, ItemStack oldMainHand, ItemStack newMainHand)
    {
        // Builds a fresh packet from newMainHand for new-protocol clients, else from oldMainHand;
        // the cache is untouched.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(ViaVersionHelper.isNewProtocol(player) ? newMainHand : oldMainHand)))));
    }

    @Override
    public void setCustomNameFrom(Entity owner)
    {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) owner).getHandle();
        // The owner's Q_() value goes into the stand through b and p(true) is set; only a non-null
        // au().b() result is sent.
        armorStand.b(nmsEntity.Q_());
        armorStand.p(true);
        List entityData = armorStand.au().b();
        if (entityData == null)
        {
            return;
        }

        PacketHelper.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityMetadata(armorStand.ar(), entityData));
    }

    @Override
    public void setCustomNameVisible(boolean invisible)
    {
        // Check if we are already invisible for the player
        if (armorStand.cP() && invisible)
        {
            return;
        }

        // Reached unless cP() is already true and invisible is requested; the new flag is sent to
        // the world minus excluded players.
        armorStand.p(invisible);
        List entityData = armorStand.au().b();
        if (entityData == null)
        {
            return;
        }

        PacketHelper.sendToWorld(world, excludedPlayers, new PacketPlayOutEntityMetadata(armorStand.ar(), entityData));
    }

    @Override
    public void broadcastRotation(Location targetLocation)
    {
        // The look packet is also gated on head yaw. Example: head yaw stays at 90 while yaw goes
        // 0 to 45, so nothing is sent and lastYaw stays 0 until head yaw changes.
        if (armorStand.dP() == lastHeadYaw)
        {
            return;
        }

        lastHeadYaw = armorStand.dP();
        PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dP()));
        PacketHelper.sendNearby(targetLocation, excludedPlayers, headRotationPacket);

        // The last-sent fields are shared with broadcastRotationIn, so a send from either method
        // suppresses the same angles in the other.
        if (armorStand.cE() != lastYaw || armorStand.dR() != lastPitch)
        {
            lastYaw = armorStand.cE();
            lastPitch = armorStand.dR();

            var lookPacket = createLookPacket();
            PacketHelper.sendNearby(targetLocation, excludedPlayers, lookPacket);
        }
    }

    @Override
    public void broadcastRotationIn(World world)
    {
        // Same as broadcastRotation, sent to the whole world.
        if (armorStand.dP() == lastHeadYaw)
        {
            return;
        }

        lastHeadYaw = armorStand.dP();
        PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dP()));
        PacketHelper.sendToWorld(world, excludedPlayers, headRotationPacket);

        if (armorStand.cE() != lastYaw || armorStand.dR() != lastPitch)
        {
            lastYaw = armorStand.cE();
            lastPitch = armorStand.dR();

            var lookPacket = createLookPacket();
            PacketHelper.sendToWorld(world, excludedPlayers, lookPacket);
        }
    }

    @Override
    public void sendRotationTo(Player player)
    {
        // Sends unconditionally and leaves the last-sent fields unchanged.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dP())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Angles are converted with ReflectionUtils.toAngleByte: yaw from cE, pitch from dR.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.ar(), ReflectionUtils.toAngleByte(armorStand.cE()), ReflectionUtils.toAngleByte(armorStand.dR()), false);
    }

    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Only local state changes; clients see it after a teleport send or a spawn.
        position.set(x, y, z);
        armorStand.w(pitch);
        armorStand.v(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        position.set(x, y, z);
    }

    @Override
    public void teleportInWorld()
    {
        PacketHelper.sendToWorld(world, excludedPlayers, createTeleportPacket());
    }

    @Override
    public void sendTeleportTo(Player player)
    {
        PacketHelper.sendRawPacket(player, createTeleportPacket());
    }

    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        // Built fresh on each call from position, Vec3D.c, cE and dR.
        PositionMoveRotation change = new PositionMoveRotation(new Vec3D(position.x, position.y, position.z), Vec3D.c, armorStand.cE(), armorStand.dR());
        return new PacketPlayOutEntityTeleport(entityId, change, java.util.Set.of(), false);
    }

    @Override
    public Object getHandle()
    {
        return armorStand;
    }

    private ClientboundBundlePacket createSpawnBundle(boolean setPlayer)
    {
        // Uses position rather than the entity's coordinates; pitch comes from dR and head yaw
        // from dP.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(armorStand.ar(), armorStand.cK(), position.x, position.y, position.z, armorStand.dR(),
                armorStand.dP(), armorStand.ap(), 0, armorStand.dA(), armorStand.bt);

        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.au().c());

        // -1 means no vehicle, so the bundle carries only spawn and metadata.
        if (vehicleId != -1)
        {
            // setPlayer is passed only here. The cast requires sendIntPacket to return a
            // PacketPlayOutMount.
            var mountPacket = (PacketPlayOutMount) PacketManager.getNmsHandler().sendIntPacket(setPlayer, vehicleId, entityId);
            return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket, mountPacket));
        }
        return new ClientboundBundlePacket(List.of(spawnPacket, metadataPacket));
    }

    @Nullable
    public List<Object> dataValuesToDataItems(List<DataWatcher.Item<?>> dataValues)
    {
        // Returns null rather than an empty list for empty input; otherwise it holds e() of each
        // value in order.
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
