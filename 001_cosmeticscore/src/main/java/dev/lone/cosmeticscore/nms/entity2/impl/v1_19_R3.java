/*
 * Builds a packet-driven armor stand against the v1_19_R3 CraftBukkit classes. The constructor
 * creates the stand, records its id and starting coordinates in the inherited fields, and looks up
 * one watcher entry by reflection. Public methods then turn the stand's rotation, name and watcher
 * values into spawn, equipment, metadata, rotation or teleport packets. PacketHelper delivers
 * these to a world, nearby players, everyone or a single player. Between calls the class keeps the
 * helmet equipment, the last broadcast rotation and two reusable ProtocolLib containers.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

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
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The inherited position supplies packet coordinates, while the stand supplies id, rotation and
 * watcher values.
 */
public class v1_19_R3 extends AbstractArmorStand
{
    /**
     * Backing stand returned by getHandle. Every packet addresses it through the id read at
     * construction.
     */
    private final EntityArmorStand armorStand;
    /**
     * Current helmet pairs. The list stays empty until setHelmet assigns a one-pair list.
     */
    List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = new ArrayList<>();
    /**
     * Contains only headPoseItem, which sendMetadataTo converts to values on every call.
     */
    private final ImmutableList<DataWatcher.Item<?>> watchedItems;
    /**
     * The watcher's own entry rather than a copy, so setHeadPose changes the stand's data without
     * going through a setter.
     */
    private final DataWatcher.Item<Vector3f> headPoseItem;
    /**
     * Created lazily in sendMetadataTo and kept afterwards. entityId is written into it once.
     */
    private PacketContainer metadataPacket;
    /**
     * These three start at 0 and record what broadcastRotation or broadcastRotationIn last sent.
     * Both methods read and update them.
     */
    private float lastHeadYaw;
    private float lastPitch;
    private float lastBodyYaw;

    /**
     * The world field comes from wHost, while the stand is built in loc's world. Yaw goes through
     * f and r, pitch through e(pitch), and marker through u, followed by e(true) and j(true).
     */
    public v1_19_R3(Entity wHost, Location loc, boolean marker)
    {
        this.world = wHost.getWorld();
        final WorldServer handle = ((CraftWorld) loc.getWorld()).getHandle();
        final float yaw = loc.getYaw();
        final float pitch = loc.getPitch();
        this.armorStand = new EntityArmorStand(handle, loc.getX(), loc.getY(), loc.getZ());
        entityId = this.armorStand.af();
        // Mirrors the stand's coordinates right after construction. Within this class only
        // setPosition and setPositionAndRotation change it later.
        this.position = new Position(this.armorStand.de().c, this.armorStand.de().d, this.armorStand.de().e);
        this.armorStand.f(yaw);
        this.armorStand.r(yaw);
        this.armorStand.e(pitch);
        this.armorStand.u(marker);
        this.armorStand.e(true);
        this.armorStand.j(true);
        // Head pose entry, read directly from the data watcher's internal item map
        this.headPoseItem = (DataWatcher.Item<Vector3f>) ((Int2ObjectMap<DataWatcher.Item<?>>) ReflectionUtils.getFieldValue(
                ReflectionUtils.getFieldByType(DataWatcher.class, Int2ObjectMap.class), this.armorStand.aj()))
                .get(EntityArmorStand.bC.a());
        // Wrapping the entry once lets sendMetadataTo pass the same list on every call.
        this.watchedItems = ImmutableList.of(this.headPoseItem);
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

    /**
     * Reads aT from the living entity's handle and applies it through both yaw setters. A
     * non-living entity makes the cast throw a ClassCastException.
     */
    @Override
    public void syncYawWith(Entity entity)
    {
        float syncYaw = ((CraftLivingEntity) entity).getHandle().aT;
        armorStand.f(syncYaw);
        armorStand.r(syncYaw);
    }

    /**
     * Returns early when all three components already match, so repeated calls with the same
     * angles leave the entry alone. No packet is sent; the pose reaches clients through
     * sendMetadataTo or a later spawn set.
     */
    @Override
    public void setHeadPose(final Player player, float yaw, float pitch, float roll)
    {
        final Vector3f vector = this.headPoseItem.b();
        if (vector.b() == yaw && vector.c() == pitch && vector.d() == roll)
            return;
        this.headPoseItem.a(new Vector3f(yaw, pitch, roll));
    }

    /**
     * A null passenger sends just spawn and metadata. Otherwise a mount packet follows them.
     */
    @Override
    public void updateEntity(org.bukkit.entity.Entity passenger)
    {
        net.minecraft.world.entity.Entity nmsPassenger = null;
        if (passenger != null)
        {
            nmsPassenger = ((CraftEntity) passenger).getHandle();
        }
        PacketHelper.sendToWorld(world, createSpawnPackets(nmsPassenger));
    }

    @Override
    public void spawnInWorld()
    {
        PacketHelper.sendToWorld(world, createSpawnPackets(null));
    }

    /**
     * Broadcasts a destroy packet built with the single-id constructor. hideFrom sends the same
     * packet to one player.
     */
    @Override
    public void destroy()
    {
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    /**
     * Sends only the mount packet from createMountPacket(entity, {entityId}) to players near
     * passenger. Since no spawn packet is sent, it matters only once the stand is visible.
     */
    @Override
    public void spawnFor(org.bukkit.entity.Entity passenger)
    {
        final net.minecraft.world.entity.Entity entity = ((CraftEntity) passenger).getHandle();
        final Packet<?> mountPacket = (Packet<?>) PacketManager.getNmsHandler().createMountPacket(entity, new int[]{entityId});
        PacketHelper.sendNearby(passenger.getLocation(), mountPacket);
    }

    /**
     * Per-player version of updateEntity.
     */
    @Override
    public void spawnForPlayer(Player player, Entity passenger)
    {
        net.minecraft.world.entity.Entity entity = null;
        if (passenger != null)
        {
            entity = ((CraftEntity) passenger).getHandle();
        }
        PacketHelper.sendPackets(player, createSpawnPackets(entity));
    }

    @Override
    public void hideFrom(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
    }

    /**
     * Gives the same result as spawnForPlayer with a null passenger.
     */
    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets(null));
    }

    /**
     * Stores the helmet copy as a slot-f pair in equipment and sends it to the world.
     * resendEquipment and sendEquipmentTo resend this stored list.
     */
    @Override
    public void setHelmet(ItemStack item)
    {
        equipment = List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)) );
        final PacketPlayOutEntityEquipment equipPacket = new PacketPlayOutEntityEquipment(entityId, this.equipment);
        PacketHelper.sendToWorld(world, equipPacket);
    }
    /**
     * Sends the stored list to the world as it is, including the initial empty list.
     */
    @Override
    public void resendEquipment()
    {
        PacketPlayOutEntityEquipment p = new PacketPlayOutEntityEquipment(entityId, equipment);
        PacketHelper.sendToWorld(world, p);
    }
    @Override
    public void sendHelmetTo(Player player, ItemStack itemStack)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId,  List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendEquipmentTo(Player player)
    {
        // Nothing is sent to the player while no helmet is stored.
        if (equipment.size() == 0)
            return;

        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId,  equipment));
    }
    /**
     * Sends AIR in slot f to one player without touching equipment, so sendEquipmentTo can show
     * the stored helmet again.
     */
    @Override
    public void hideHelmetFrom(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))))));
    }

    /**
     * Passes the stand as createMountPacket's entity and passengerId as its one-element id list.
     */
    @Override
    public void mountFor(Player player, int passengerId)
    {
        PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().createMountPacket(this.armorStand, new int[]{passengerId}));
    }

    @Override
    public void sendMetadataTo(Player player)
    {
        // Field 0 holds the id and is written once. Field 1 is overwritten on each call from
        // getItemValues, so the latest head pose is what gets sent.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }
        metadataPacket.getModifier().write(1, getItemValues(watchedItems));
        PacketHelper.sendContainer(player, metadataPacket, false);
    }
    /**
     * Takes G_() from the entity, applies it with b(...) and sets n(true). It then broadcasts the
     * watcher's b() list.
     */
    @Override
    public void setCustomNameFrom(Entity entity)
    {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        armorStand.b(nmsEntity.G_());
        armorStand.n(true);

        List dirtyValues = armorStand.aj().b();
        // A null list from the watcher leaves the change unsent.
        if (dirtyValues == null)
            return;

        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.af(), dirtyValues));
    }
    @Override
    public void setCustomNameVisible(boolean visible)
    {
        // When cx() already reports true, a request to show the name changes and sends nothing.
        // Hiding always writes the flag, and broadcasts unless b() returns null.
        if (armorStand.cx() && visible)
            return;

        armorStand.n(visible);
        List dirtyValues = armorStand.aj().b();
        if (dirtyValues == null)
            return;

        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.af(), dirtyValues));
    }
    @Override
    public void broadcastRotation(Location location)
    {
        // An unchanged head value returns at once, so a look packet can only go out in a call
        // where the head value also changed. For example, with last values at 0, head 45, ck() 0
        // and dy() 0, the head packet is sent and lastHeadYaw becomes 45. The look check then
        // returns without sending.
        if (armorStand.dw() == lastHeadYaw)
            return;

        lastHeadYaw = armorStand.dw();
        PacketHelper.sendNearby(location, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dw())));

        // Sends a look packet only when ck() or dy() differs from the stored values.
        if (armorStand.ck() == lastPitch &&
            armorStand.dy() == lastBodyYaw)
            return;

        lastPitch = armorStand.ck();
        lastBodyYaw = armorStand.dy();
        PacketHelper.sendNearby(location, createLookPacket());
    }
    /**
     * Counterpart of broadcastRotation for every player in world, with identical change checks.
     */
    @Override
    public void broadcastRotationIn(World world)
    {
        if (armorStand.dw() == lastHeadYaw)
            return;

        lastHeadYaw = armorStand.dw();
        PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dw()));
        PacketHelper.sendToWorld(world, headRotationPacket);

        if (armorStand.ck() == lastPitch &&
            armorStand.dy() == lastBodyYaw)
            return;

        lastPitch = armorStand.ck();
        lastBodyYaw = armorStand.dy();
        PacketPlayOutEntity.PacketPlayOutEntityLook look = createLookPacket();
        PacketHelper.sendToWorld(world, look);
    }
    /**
     * Sends both packets regardless of the stored last values and leaves them unchanged.
     */
    @Override
    public void sendRotationTo(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dw())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    /**
     * Angle bytes of ck() and dy() for the id af(), with false as the last argument.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.af(),
                ReflectionUtils.toAngleByte(armorStand.ck()),
                ReflectionUtils.toAngleByte(armorStand.dy()),
                false);
    }
    /**
     * Updates the stored position and the stand's rotation only. Clients see the change after
     * teleportInWorld, sendTeleportTo or a spawn.
     */
    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        this.position.set(x, y, z);
        this.armorStand.e(pitch);
        this.armorStand.f(yaw);
        this.armorStand.r(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        this.position.set(x, y, z);
    }
    @Override
    public void teleportInWorld()
    {
        // teleportPacket is inherited and shared with sendTeleportTo. Fields 0 and 6 are set once
        // at creation, and fields 1 to 5 are written on every call.
        if (teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId);
            teleportPacket.getModifier().write(5, (byte) 0);
            teleportPacket.getModifier().write(6, false);
        }

        // Coordinates come straight from position, and fields 4 and 5 take the angle bytes of ck()
        // and dy().
        teleportPacket.getModifier().write(1, position.x);
        teleportPacket.getModifier().write(2, position.y);
        teleportPacket.getModifier().write(3, position.z);
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(this.armorStand.ck()));
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(this.armorStand.dy()));

        PacketHelper.sendContainerToWorld(world, teleportPacket, false);
    }

    /**
     * Uses the same container and field layout as teleportInWorld, but sends to one player.
     */
    @Override
    public void sendTeleportTo(Player player)
    {
        if (teleportPacket == null)
        {
            teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleportPacket.getModifier().write(0, entityId);
            teleportPacket.getModifier().write(5, (byte) 0);
            teleportPacket.getModifier().write(6, false);
        }

        teleportPacket.getModifier().write(1, position.x);
        teleportPacket.getModifier().write(2, position.y);
        teleportPacket.getModifier().write(3, position.z);
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(this.armorStand.ck()));
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(this.armorStand.dy()));

        PacketHelper.sendContainer(player, teleportPacket, false);
    }
    @Override
    public Object getHandle()
    {
        return armorStand;
    }
    /**
     * Puts spawn before metadata and the optional mount packet, so the later packets name an
     * entity id the receiver has already spawned.
     */
    private Packet[] createSpawnPackets(net.minecraft.world.entity.Entity passenger)
    {
        // Coordinates come from position rather than the stand, so moves made with setPosition
        // show up in a fresh spawn.
        final PacketPlayOutSpawnEntity packet1 = new PacketPlayOutSpawnEntity(this.armorStand.af(),
                this.armorStand.cs(),
                position.x, position.y, position.z,
                this.armorStand.dy(), this.armorStand.dw(),
                this.armorStand.ae(), 0, this.armorStand.dj(), this.armorStand.aV);
        final PacketPlayOutEntityMetadata packet2 = new PacketPlayOutEntityMetadata(entityId, this.armorStand.aj().c());

        Packet[] packet;

        if (passenger != null)
        {
            final Packet<?> mountPacket = (Packet<?>) PacketManager.getNmsHandler().createMountPacket(passenger, new int[]{entityId});
            packet = new Packet[]{packet1, packet2, mountPacket};
        } else
        {
            packet = new Packet[]{packet1, packet2};
        }
        return packet;
    }

    /**
     * The list is created on the first item only, so an empty items list returns null. For
     * watchedItems the result holds one value.
     */
    public List<Object> getItemValues(List<DataWatcher.Item<?>> items)
    {
        List<Object> watchedvalues = null;
        for (final DataWatcher.Item<?> item : items)
        {
            if (watchedvalues == null)
                watchedvalues = new ArrayList<>();

            watchedvalues.add(item.e());
        }
        return watchedvalues;
    }
}
