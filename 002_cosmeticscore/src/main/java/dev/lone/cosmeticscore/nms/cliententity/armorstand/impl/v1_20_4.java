/*
 * Builds an NMS armor stand object for a v1_20_R3 CraftBukkit server and controls what players see
 * of it through packets built here. Equipment is kept as prebuilt packets: equipmentPacket and
 * altEquipmentPacket are chosen per player by Protocol.hasNewRideOffset, and clearEquipmentPacket
 * is fixed. Setters such as setPose, setYaw, setLocation and setPosition change local state, which
 * the send and broadcast methods turn into packets. Spawning sends the spawn, metadata and
 * optional mount packets as one ClientboundBundlePacket. Teleport packets are built fresh from a
 * serialized buffer on each call, while the metadata container is created once and rewritten.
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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_4 extends ClientArmorStand
{
    private final EntityArmorStand armorStand;
    private final ImmutableList dataItemList;
    private final DataWatcher.Item dataItem;

    private PacketContainer metadataPacket;
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;

    /**
     * Prebuilt equipment packets: equipmentPacket goes to players without the new ride offset and
     * altEquipmentPacket to those with it, and clearEquipmentPacket is never reassigned.
     */
    private PacketPlayOutEntityEquipment equipmentPacket;
    private PacketPlayOutEntityEquipment altEquipmentPacket;
    private PacketPlayOutEntityEquipment clearEquipmentPacket;

    public v1_20_4(Location spawn, boolean marker)
    {
        this.world = spawn.getWorld();

        WorldServer craftWorld = ((CraftWorld) spawn.getWorld()).getHandle();
        float yaw = spawn.getYaw();
        float pitch = spawn.getPitch();
        this.armorStand = new EntityArmorStand(craftWorld, spawn.getX(), spawn.getY(), spawn.getZ());
        // The id is read from the new entity, so entityId and armorStand.aj() carry the same value
        // in every packet below.
        this.entityId = armorStand.aj();
        this.position = new Position(armorStand.dk().c, armorStand.dk().d, armorStand.dk().e);
        this.armorStand.r(yaw);
        this.armorStand.n(yaw);
        this.armorStand.s(pitch);
        this.armorStand.u(marker);
        this.armorStand.e(true);
        this.armorStand.j(true);

        // Pose entry read from the data watcher's internal item map via reflection
        Int2ObjectMap items = (Int2ObjectMap) Nms.getFieldValue(Nms.findFieldByType(DataWatcher.class, Int2ObjectMap.class), armorStand.an());
        // Pose entry found by the bD.a() key; if it is missing, dataItem is null and
        // ImmutableList.of throws a NullPointerException, so construction fails.
        dataItem = (DataWatcher.Item) items.get(EntityArmorStand.bD.a());
        dataItemList = ImmutableList.of(dataItem);

        // Built once with air in slot f and reused for every sendClearEquipment call.
        clearEquipmentPacket = new PacketPlayOutEntityEquipment(
                entityId,
                List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
                )
        );

        // Starts with air rather than being null, so sendEquipment can read it before any setItem
        // or setItems call.
        equipmentPacket = new PacketPlayOutEntityEquipment(
                entityId,
                List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
                )
        );

        // Holds the item for clients with the new ride offset; it stays air until setItem or
        // setItems runs.
        altEquipmentPacket = new PacketPlayOutEntityEquipment(
                entityId,
                List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
                )
        );
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.dC();
    }

    @Override
    public float getPitch()
    {
        return armorStand.dE();
    }

    @Override
    public void setYaw(float yaw)
    {
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void copyYaw(Entity entity)
    {
        float yaw = ((CraftLivingEntity) entity).getHandle().aU;
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setPose(float x, float y, float z)
    {
        Vector3f pose = (Vector3f) dataItem.b();
        if (pose.b() == x && pose.c() == y && pose.d() == z)
            return;
        dataItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void sendSpawnToAll()
    {
        // The spawn, metadata and optional mount packets go out as a single bundle, with
        // includeVehicle false for the broadcast.
        Packets.broadcast(world, anchor, createSpawnBundle(false));
    }

    @Override
    public void sendDestroyToAll()
    {
        Packets.broadcastToAll(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void ride(Entity entity)
    {
        // The ridden entity's id comes first and the stand's id second, sent only near the
        // entity's location.
        Packet packet = (Packet) EntityUtil.createMountPacket(false, ((CraftEntity) entity).getHandle().aj(), entityId);
        Packets.broadcastNear(entity.getLocation(), packet);
    }

    @Override
    public void destroyFor(Player player)
    {
        Packets.sendToPlayer(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnFor(Player player)
    {
        // Same bundle as sendSpawnToAll but with includeVehicle true, sent to one player.
        Packets.sendToPlayer(player, createSpawnBundle(true));
    }

    @Override
    public void setItem(ItemStack stack)
    {
        equipmentPacket = new PacketPlayOutEntityEquipment(
                entityId,
                List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(stack))
                )
        );

        // Both fields now point to the same packet, so players with and without the new ride
        // offset see the same item until setItems splits them.
        altEquipmentPacket = equipmentPacket;

        // This broadcast does not check the ride offset; every receiver gets equipmentPacket.
        Packets.broadcast(world, anchor, equipmentPacket);
    }

    @Override
    public void sendItem(Player player, ItemStack stack)
    {
        Packets.sendToPlayer(player, new PacketPlayOutEntityEquipment(entityId, List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(stack))
        )));
    }

    @Override
    public void sendEquipment(Player player)
    {
        // Returns without sending when the packet's d() list is empty.
        if (equipmentPacket.d().size() == 0)
            return;

        // Picks altEquipmentPacket or equipmentPacket for this player through sendWithOffset.
        sendWithOffset(player, equipmentPacket, altEquipmentPacket);
    }

    @Override
    public void sendClearEquipment(Player player)
    {
        // The shared air packet clears the item for this player only; the stored equipment packets
        // are untouched, so sendEquipment brings the item back.
        Packets.sendToPlayer(player, clearEquipmentPacket);
    }

    @Override
    public void sendMount(Player player, int mount)
    {
        // Passes true and puts the stand's id first with the given mount id second.
        var packet = EntityUtil.createMountPacket(true, armorStand.aj(), mount);
        Packets.sendToPlayer(player, packet);
    }

    @Override
    public void sendMetadata(Player player)
    {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        // Rewritten on every call from the current pose entry, so changes made by setPose are
        // included; the container is shared with sendMetadataNear.
        metadataPacket.getModifier().write(1, dataValuesToDataItems(dataItemList));
        Packets.sendContainer(player, metadataPacket, false);
    }

    @Override
    public void sendMetadataNear(Location location)
    {
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        metadataPacket.getModifier().write(1, dataValuesToDataItems(dataItemList));
        Packets.broadcastContainerNear(location, anchor, metadataPacket, false);
    }

    @Override
    public void setItems(ItemStack item, ItemStack item2)
    {
        // Both packets are stored so sendEquipment later gives each player the matching one; item
        // goes to clients without the new ride offset and item2 to those with it.
        equipmentPacket = new PacketPlayOutEntityEquipment(
                entityId,
                List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(item))
                )
        );

        // Unlike setItem, this packet is built separately from item2.
        altEquipmentPacket = new PacketPlayOutEntityEquipment(
                entityId,
                List.of(
                        new Pair<>(
                                EnumItemSlot.f,
                                CraftItemStack.asNMSCopy(item2))
                )
        );

        // Clients with the newer ride offset get the alternative item
        for (Object p : world.getPlayers())
            Packets.sendToPlayer((Player) p, Protocol.hasNewRideOffset((Player) p) ? altEquipmentPacket : equipmentPacket);
    }

    @Override
    public void sendItems(Player player, ItemStack item, ItemStack item2)
    {
        // Builds a one-off packet and stores nothing, so a later sendEquipment still uses the
        // items from the last setItem or setItems.
        Packets.sendToPlayer(player, new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(Protocol.hasNewRideOffset(player) ? item2 : item))
        )));
    }

    @Override
    public void copyDisplayName(Entity owner)
    {
        var handle = ((CraftEntity) owner).getHandle();
        // Copies the owner's Q_() value and makes the same n(true) call that setNameVisible(true)
        // makes, then broadcasts the changed entries from an().b() unless that is null.
        this.armorStand.b(handle.Q_());
        this.armorStand.n(true);

        List refreshed = armorStand.an().b();
        if (refreshed == null)
            return;

        Packets.broadcastToAll(new PacketPlayOutEntityMetadata(armorStand.aj(), refreshed));
    }

    @Override
    public void setNameVisible(boolean visible)
    {
        // When cB() is true and visibility is requested, nothing changes and no packet is sent.
        if (armorStand.cB() && visible)
            return;

        this.armorStand.n(visible);

        List refreshed = armorStand.an().b();
        if (refreshed == null)
            return;

        Packets.broadcastToAll(new PacketPlayOutEntityMetadata(armorStand.aj(), refreshed));
    }

    @Override
    public void updateRotation(Location towards)
    {
        // If the head yaw has not changed, the method returns before checking body yaw and pitch,
        // so those changes alone send nothing.
        if (armorStand.dC() == this.lastHeadYaw)
            return;

        this.lastHeadYaw = armorStand.dC();

        Packets.broadcastNear(towards, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dC())));

        // After a head update, the look packet is sent only if body yaw or pitch differs from the
        // values last sent.
        if (armorStand.cp() == this.lastYaw && armorStand.dE() == this.lastPitch)
            return;

        this.lastYaw = armorStand.cp();
        this.lastPitch = armorStand.dE();

        Packets.broadcastNear(towards, createLookPacket());
    }

    @Override
    public void sendRotation(Player player)
    {
        Packets.sendToPlayer(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dC())));
        Packets.sendToPlayer(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Body yaw and pitch are converted with Nms.toNmsAngle, and the final argument is always
        // false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.aj(), Nms.toNmsAngle(armorStand.cp()), Nms.toNmsAngle(armorStand.dE()), false);
    }

    @Override
    public void setLocation(double x, double y, double z, float pitch, float yaw)
    {
        // Local state only; players see it after a teleport send or a new spawn.
        position.set(x, y, z);
        armorStand.s(pitch);
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        position.set(x, y, z);
    }

    @Override
    public void sendTeleportToAll()
    {
        // A new packet is built on every call, so no teleport state is shared between this and
        // sendTeleport.
        Packets.broadcast(world, anchor, createTeleportPacket());
    }

    @Override
    public void sendTeleport(Player player)
    {
        Packets.sendToPlayer(player, createTeleportPacket());
    }

    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        // The writes must follow the order in which the PacketPlayOutEntityTeleport buffer
        // constructor reads them: id, three coordinates, yaw, pitch, then the flag.
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.c(this.entityId);
        packetDataSerializer.a(position.x); // x
        packetDataSerializer.a(position.y); // y
        packetDataSerializer.a(position.z); // z
        packetDataSerializer.k(Nms.toNmsAngle(armorStand.cp()));
        packetDataSerializer.k(Nms.toNmsAngle(armorStand.dE()));
        // The trailing flag is always false.
        packetDataSerializer.a(false);
        return new PacketPlayOutEntityTeleport(packetDataSerializer);
    }

    @Override
    public Object getNmsEntity()
    {
        return armorStand;
    }


    private ClientboundBundlePacket createSpawnBundle(boolean includeVehicle)
    {
        // Coordinates come from position rather than the entity, so setPosition and setLocation
        // values reach new viewers.
        Packet spawn = new PacketPlayOutSpawnEntity(
                armorStand.aj(),
                armorStand.cw(),
                position.x,
                position.y,
                position.z,
                armorStand.dE(),
                armorStand.dC(),
                armorStand.ai(),
                0,
                armorStand.dp(),
                armorStand.aW
        );

        // Metadata is built from an().c() and placed after the spawn packet inside the bundle.
        Packet metadata = new PacketPlayOutEntityMetadata(entityId, armorStand.an().c());
        // A vehicleId of -1 means no vehicle; otherwise the mount packet, built with
        // includeVehicle, is added as the last bundle entry.
        if (vehicleId != -1)
        {
            Packet mount = (PacketPlayOutMount) EntityUtil.createMountPacket(includeVehicle, vehicleId, entityId);
            return new ClientboundBundlePacket(List.of(spawn, metadata, mount));
        }

        return new ClientboundBundlePacket(List.of(spawn, metadata));
    }

    @Nullable
    public List dataValuesToDataItems(List list)
    {
        // Allocated on the first element, so an empty input returns null; dataItemList always
        // holds one entry here.
        List dataItems = null;
        for (Object el : list)
        {
            if (dataItems == null)
                dataItems = new ArrayList();

            dataItems.add(((DataWatcher.Item) el).e());
        }

        return dataItems;
    }

    /**
     * obj goes to players without the new ride offset and obj2 to those with it; for a player
     * where hasNewRideOffset is true, obj2 is sent.
     */
    static void sendWithOffset(Player player, Object obj, Object obj2)
    {
        Packets.sendToPlayer(player, Protocol.hasNewRideOffset(player) ? obj2 : obj);
    }

    /**
     * Applies sendWithOffset to every player in the given world, one packet per player.
     */
    static void broadcastWithOffset(World world, Object obj, Object obj2)
    {
        for (Object o : world.getPlayers())
            sendWithOffset((Player) o, obj, obj2);
    }
}
