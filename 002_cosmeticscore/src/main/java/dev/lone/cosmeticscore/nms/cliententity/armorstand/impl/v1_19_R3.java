/*
 * Builds an NMS armor stand object for a v1_19_R3 CraftBukkit server and controls what players see
 * of it through packets built here. The constructor creates the entity at the spawn location,
 * copies its id and coordinates into the inherited entityId and position fields, and looks up the
 * pose entry in its data watcher. Setters such as setPose, setYaw, setLocation and setPosition
 * change only this local state. The spawn, send, broadcast and update methods read that state back
 * to build spawn, metadata, equipment, rotation and teleport packets. metadataPacket and the
 * inherited teleportPacket are created on first use and rewritten on every send.
 */
package dev.lone.cosmeticscore.nms.cliententity.armorstand.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.cliententity.armorstand.ClientArmorStand;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vector3f;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_19_R3 extends ClientArmorStand
{
    private final EntityArmorStand armorStand;
    /**
     * Raw list holding the last item given to setItem as a single slot f pair; it starts empty and
     * stays empty until setItem runs.
     */
    List equipment = new ArrayList();
    /**
     * One-element list wrapping dataItem, so the metadata senders always carry exactly the pose
     * entry.
     */
    private final ImmutableList dataItemList;
    private final DataWatcher.Item dataItem;

    /**
     * Shared by sendMetadata and sendMetadataNear: field 0 is set once, field 1 is rewritten on
     * every call.
     */
    private PacketContainer metadataPacket;
    /**
     * Last values updateRotation sent, used to skip packets when nothing has changed.
     */
    private float lastHeadYaw;
    private float lastYaw;
    private float lastPitch;

    public v1_19_R3(Location spawn, boolean marker)
    {
        this.world = spawn.getWorld();

        // The spawn location must be in a CraftBukkit world, or this cast throws
        // ClassCastException.
        WorldServer craftWorld = ((CraftWorld) spawn.getWorld()).getHandle();
        float yaw = spawn.getYaw();
        float pitch = spawn.getPitch();
        this.armorStand = new EntityArmorStand(craftWorld, spawn.getX(), spawn.getY(), spawn.getZ());
        // The id is read from the new entity, so the same value later goes into every packet,
        // whether it comes from entityId or armorStand.af().
        this.entityId = armorStand.af();
        // Position is seeded from the entity's own coordinates rather than from spawn, and from
        // then on it is the only source of coordinates for spawn and teleport packets.
        this.position = new Position(armorStand.de().c, armorStand.de().d, armorStand.de().e);
        // The yaw always goes to both f and r, here and in setYaw, copyYaw and setLocation; keep
        // the two calls together in every yaw path.
        this.armorStand.f(yaw);
        this.armorStand.r(yaw);
        this.armorStand.e(pitch);
        this.armorStand.u(marker);
        this.armorStand.e(true);
        this.armorStand.j(true);

        // Pose entry read from the data watcher's internal item map via reflection
        Int2ObjectMap items = (Int2ObjectMap) Nms.getFieldValue(Nms.findFieldByType(DataWatcher.class, Int2ObjectMap.class), armorStand.aj());
        // The entry is looked up by the key from bC.a(); if it is missing, dataItem is null and
        // ImmutableList.of throws a NullPointerException, so construction fails.
        dataItem = (DataWatcher.Item) items.get(EntityArmorStand.bC.a());
        dataItemList = ImmutableList.of(dataItem);
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.dw();
    }

    @Override
    public float getPitch()
    {
        return armorStand.dy();
    }

    @Override
    public void setYaw(float yaw)
    {
        armorStand.f(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void copyYaw(Entity entity)
    {
        // The entity must be a CraftBukkit living entity; its aT field is copied through the same
        // pair of calls that setYaw uses.
        float yaw = ((CraftLivingEntity) entity).getHandle().aT;
        armorStand.f(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setPose(float x, float y, float z)
    {
        Vector3f pose = (Vector3f) dataItem.b();
        // Returns without touching the item when all three components already match; a pose of
        // (10, 0, 0) set twice changes nothing the second time.
        if (pose.b() == x && pose.c() == y && pose.d() == z)
            return;
        // Only the held value changes; clients see the new pose only after sendMetadata or
        // sendMetadataNear reads dataItemList.
        dataItem.a(new Vector3f(x, y, z));
    }

    @Override
    public void sendSpawnToAll()
    {
        // Passes false for includeVehicle; spawnFor passes true for a single player.
        Packets.broadcast(world, anchor, createSpawnPackets(false));
    }

    @Override
    public void sendDestroyToAll()
    {
        Packets.broadcastToAll(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void ride(Entity entity)
    {
        var nmsEntity = ((CraftEntity) entity).getHandle();
        // The attach packet puts the ridden entity's id first and this stand's id second, and it
        // is sent only near the entity's current location.
        var packet = EntityUtil.getInstance().createAttachPacket(false, nmsEntity.af(), entityId);
        Packets.broadcastNear(entity.getLocation(), (Packet) packet);
    }

    @Override
    public void destroyFor(Player player)
    {
        Packets.sendToPlayer(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnFor(Player player)
    {
        Packets.sendAllToPlayer(player, createSpawnPackets(true));
    }

    @Override
    public void setItem(ItemStack stack)
    {
        // The list is kept, not just sent, so sendEquipment can resend the same item to one player
        // later.
        equipment = List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(stack)));
        var packet = new PacketPlayOutEntityEquipment(entityId, equipment);
        Packets.broadcast(world, anchor, packet);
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
        // Nothing is sent before setItem has filled the list.
        if (equipment.size() == 0)
            return;

        Packets.sendToPlayer(player, new PacketPlayOutEntityEquipment(entityId, equipment));
    }

    @Override
    public void sendClearEquipment(Player player)
    {
        // Overwrites slot f with air for this player only; the stored equipment list is left
        // alone, so a later sendEquipment restores the item.
        Packets.sendToPlayer(player, new PacketPlayOutEntityEquipment(entityId, List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
        )));
    }

    @Override
    public void sendMount(Player player, int mount)
    {
        // Unlike ride, this passes true and puts the stand's id first with the given mount id
        // second.
        var packet = EntityUtil.getInstance().createAttachPacket(true, armorStand.af(), mount);
        Packets.sendToPlayer(player, packet);
    }

    @Override
    public void sendMetadata(Player player)
    {
        // The container is built lazily and shared with sendMetadataNear; the entity id in field 0
        // never changes after creation.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        // Rebuilt on every call from the current pose entry, so pose changes made by setPose since
        // the last send are included.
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
    public void copyDisplayName(Entity owner)
    {
        var handle = ((CraftEntity) owner).getHandle();
        // Copies the owner's G_() value and makes the same n(true) call that setNameVisible(true)
        // makes.
        this.armorStand.b(handle.G_());
        this.armorStand.n(true);

        // If b() returns null there is nothing to send; otherwise the list goes to every player
        // through broadcastToAll, not only nearby ones.
        List refreshed = armorStand.aj().b();
        if (refreshed == null)
            return;

        Packets.broadcastToAll(new PacketPlayOutEntityMetadata(armorStand.af(), refreshed));
    }

    @Override
    public void setNameVisible(boolean visible)
    {
        // When cx() is true and visibility is requested, the method returns before changing
        // anything or sending a packet.
        if (armorStand.cx() && visible)
            return;

        this.armorStand.n(visible);

        List refreshed = armorStand.aj().b();
        if (refreshed == null)
            return;

        Packets.broadcastToAll(new PacketPlayOutEntityMetadata(armorStand.af(), refreshed));
    }

    @Override
    public void updateRotation(Location towards)
    {
        // Everything hinges on the head yaw changing: with lastHeadYaw at 90 and dw() still 90,
        // nothing is sent even if body yaw or pitch moved.
        if (armorStand.dw() == this.lastHeadYaw)
            return;

        this.lastHeadYaw = armorStand.dw();

        Packets.broadcastNear(towards, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dw())));

        // After a head update, the look packet is skipped when neither body yaw nor pitch differs
        // from the last values sent.
        if (armorStand.ck() == this.lastYaw && armorStand.dy() == this.lastPitch)
            return;

        this.lastYaw = armorStand.ck();
        this.lastPitch = armorStand.dy();

        Packets.broadcastNear(towards, createLookPacket());
    }

    @Override
    public void sendRotation(Player player)
    {
        Packets.sendToPlayer(player, new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dw())));
        Packets.sendToPlayer(player, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Angles go through Nms.toNmsAngle before packing; the final argument is always false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.af(), Nms.toNmsAngle(armorStand.ck()), Nms.toNmsAngle(armorStand.dy()), false);
    }

    @Override
    public void setLocation(double x, double y, double z, float pitch, float yaw)
    {
        // Local state only; players see the change after sendTeleport, sendTeleportToAll or a
        // fresh spawn.
        position.set(x, y, z);
        armorStand.e(pitch);
        armorStand.f(yaw);
        armorStand.r(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // Pitch and yaw stay as they are; only the coordinates used by later spawn and teleport
        // packets move.
        position.set(x, y, z);
    }

    @Override
    public void sendTeleportToAll()
    {
        // teleportPacket is an inherited field, so both teleport senders share and rewrite the
        // same container; fields 0 and 6 are set only on first creation.
        if (teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId);
            teleportPacket.getModifier().write(5, (byte) 0);
            teleportPacket.getModifier().write(6, false);
        }

        teleportPacket.getModifier().write(1, position.x); // x
        teleportPacket.getModifier().write(2, position.y); // y
        teleportPacket.getModifier().write(3, position.z); // z
        // Fields 4 and 5 carry the current body yaw and pitch, and field 5 overwrites the value
        // written on creation.
        teleportPacket.getModifier().write(4, Nms.toNmsAngle(armorStand.ck()));
        teleportPacket.getModifier().write(5, Nms.toNmsAngle(armorStand.dy()));

        // Goes to the whole world through broadcastContainer, while sendTeleport targets one
        // player.
        Packets.broadcastContainer(world, teleportPacket, false);
    }

    @Override
    public void sendTeleport(Player player)
    {
        if (teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId);
            teleportPacket.getModifier().write(5, (byte) 0);
            teleportPacket.getModifier().write(6, false);
        }

        teleportPacket.getModifier().write(1, position.x); // x
        teleportPacket.getModifier().write(2, position.y); // y
        teleportPacket.getModifier().write(3, position.z); // z
        teleportPacket.getModifier().write(4, Nms.toNmsAngle(armorStand.ck()));
        teleportPacket.getModifier().write(5, Nms.toNmsAngle(armorStand.dy()));

        Packets.sendContainer(player, teleportPacket, false);
    }

    @Override
    public Object getNmsEntity()
    {
        return armorStand;
    }

    private Packet[] createSpawnPackets(boolean includeVehicle)
    {
        // Coordinates come from position, not from the entity, so values from setPosition or
        // setLocation reach newly spawned viewers.
        Packet spawn = new PacketPlayOutSpawnEntity(
            armorStand.af(),
            armorStand.cs(),
            position.x,
            position.y,
            position.z,
            armorStand.dy(),
            armorStand.dw(),
            armorStand.ae(),
            0,
            armorStand.dj(),
            armorStand.aV
        );

        // Metadata is taken from aj().c() and sent right after the spawn packet, so the client
        // already knows the entity it applies to.
        Packet metadata = new PacketPlayOutEntityMetadata(entityId, armorStand.aj().c());
        Packet[] res;
        // A vehicleId of -1 means no vehicle, and only the spawn and metadata packets are
        // returned; otherwise the attach packet comes last and uses includeVehicle.
        if (vehicleId != -1)
        {
            Packet mount = (Packet) EntityUtil.getInstance().createAttachPacket(includeVehicle, vehicleId, entityId);
            res = new Packet[]{spawn, metadata, mount};
        }
        else
            res = new Packet[]{spawn, metadata};

        return res;
    }

    @Nullable
    public List dataValuesToDataItems(List list)
    {
        // Allocated only once an element is seen, so an empty input returns null; with
        // dataItemList always holding one entry, the result here is a one-element list.
        List dataItems = null;
        for (Object el : list)
        {
            if (dataItems == null)
                dataItems = new ArrayList();

            // Every element must be a DataWatcher.Item or the cast throws; each is converted
            // through e().
            dataItems.add(((DataWatcher.Item) el).e());
        }

        return dataItems;
    }
}
