/*
 * Drives an armor stand that exists for clients only through packets. An NMS EntityArmorStand
 * holds the id, the rotations, the name and the data-watcher state that every packet reads. The
 * inherited position holds the coordinates and is copied onto the stand only when spawn packets
 * are built. Spawning sends spawn, metadata and an optional mount packet, followed by a teleport
 * and rotation, so setters such as setPositionAndRotation or setHeadPose show on clients only
 * after one of the send methods runs. The last* fields remember the rotation last broadcast so an
 * unchanged one is skipped, and one teleport PacketContainer is reused by both teleport methods.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_16_R3 extends AbstractArmorStand
{
    /**
     * Holds yaw, pitch, head rotation, head pose, custom name and the data watcher that the
     * packets below read; its id becomes entityId.
     */
    private final EntityArmorStand armorStand;
    /**
     * Slot/item pairs last set by setHelmet, empty until then; resendEquipment sends it even when
     * empty, while sendEquipmentTo skips the empty case.
     */
    List equipment;


    /**
     * Rotation values last broadcast; they start at 0, so a stand built with yaw 0 gets nothing
     * from broadcastRotationIn until its yaw changes.
     */
    private float lastYaw;
    private float lastHeadYaw;
    private float lastPitch;

    public v1_16_R3(Entity vehicle, Location loc, boolean marker)
    {
        this.equipment = new ArrayList<>();

        // Packets go to the vehicle's world, while the stand object is created in loc's world.
        world = vehicle.getWorld();
        WorldServer level = ((CraftWorld) loc.getWorld()).getHandle();
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();
        armorStand = new EntityArmorStand(level, loc.getX(), loc.getY(), loc.getZ());
        entityId = armorStand.getId();
        // Read back from the stand after construction, so it holds the coordinates the stand
        // stored for loc.
        position = new Position(armorStand.getPositionVector().x, armorStand.getPositionVector().y, armorStand.getPositionVector().z);

        armorStand.setHeadRotation(yaw); // first rotate head then body
        armorStand.yaw = yaw;
        armorStand.pitch = pitch;
        // Marker, no-gravity and invisibility are data-watcher state, so clients only learn them
        // from the metadata packet in createSpawnPackets.
        armorStand.setMarker(marker);
        armorStand.setNoGravity(true);
        armorStand.setInvisible(true);
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.getHeadRotation();
    }

    @Override
    public float getPitch()
    {
        return armorStand.pitch;
    }

    @Override
    public void setYaw(float yaw)
    {
        armorStand.yaw = yaw;
        armorStand.setHeadRotation(yaw);
    }

    @Override
    public void syncYawWith(Entity entity)
    {
        // Copies field aA of the living entity's handle into both yaw and head rotation; a
        // non-living entity fails the CraftLivingEntity cast with a ClassCastException.
        setYaw(((CraftLivingEntity) entity).getHandle().aA);
    }

    @Override
    public void setHeadPose(Player player, float x, float y, float z)
    {
        Vector3f c = armorStand.headPose;
        // An equal pose returns early; a new pose is only stored on the stand and reaches clients
        // with the next full metadata packet, from sendMetadataTo or a spawn.
        if(c.getX() == x && c.getY() == y && c.getZ() == z)
        {
            return;
        }
        armorStand.setHeadPose(new Vector3f(x, y, z));
    }

    @Override
    public void updateEntity(Entity vehicle)
    {
        // A null vehicle leaves en null, so createSpawnPackets omits the mount packet.
        net.minecraft.server.v1_16_R3.Entity en = null;
        if (vehicle != null)
            en = ((CraftEntity) vehicle).getHandle();

        // Spawn goes first because the teleport and rotation packets address the entity id it
        // creates; rotation is resent only if yaw changed since the last broadcast, otherwise the
        // yaw carried by the spawn packet stands.
        PacketHelper.sendToWorld(world, createSpawnPackets(en));
        teleportInWorld();
        broadcastRotationIn(world);
    }

    @Override
    public void spawnInWorld()
    {
        PacketHelper.sendToWorld(world, createSpawnPackets(null));
        teleportInWorld();
        broadcastRotationIn(world);
    }

    @Override
    public void destroy()
    {
        // Sent with broadcast rather than sendToWorld, so it reaches players regardless of world.
        PacketHelper.broadcast(new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void spawnFor(Entity vehicle)
    {
        // Sends no spawn packet, only a mount placing this stand on the vehicle for players near
        // the vehicle, so the stand must already be spawned for them.
        net.minecraft.server.v1_16_R3.Entity v = ((CraftEntity) vehicle).getHandle();
        Packet p = (Packet) PacketManager.getNmsHandler().createMountPacket(v, new int[]{entityId});
        PacketHelper.sendNearby(vehicle.getLocation(), p);
    }

    @Override
    public void spawnForPlayer(Player player, Entity vehicle)
    {
        net.minecraft.server.v1_16_R3.Entity en = null;
        if (vehicle != null)
            en = ((CraftEntity) vehicle).getHandle();

        // Same order as updateEntity but to one player, with teleport and rotation sent
        // unconditionally, bypassing the last* checks.
        PacketHelper.sendPackets(player, createSpawnPackets(en));
        sendTeleportTo(player);
        sendRotationTo(player);
    }

    @Override
    public void hideFrom(Player player)
    {
        // Pairs with showTo per player: destroy removes the stand, and showTo respawns it without
        // any mount.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(entityId));
    }

    @Override
    public void showTo(Player player)
    {
        PacketHelper.sendPackets(player, createSpawnPackets(null));
        sendTeleportTo(player);
        sendRotationTo(player);
    }

    @Override
    public void setHelmet(ItemStack item)
    {
        // Replaces the whole list with one head entry, dropping earlier entries; the item goes
        // through asNMSCopy before the world-wide send.
        equipment = List.of(
                new Pair(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item))
        );
        PacketPlayOutEntityEquipment p = new PacketPlayOutEntityEquipment(entityId, equipment);
        PacketHelper.sendToWorld(world, p);
    }

    @Override
    public void resendEquipment()
    {
        PacketPlayOutEntityEquipment p = new PacketPlayOutEntityEquipment(entityId, equipment);
        PacketHelper.sendToWorld(world, p);
    }

    @Override
    public void sendHelmetTo(Player p, ItemStack item)
    {
        // Leaves equipment untouched, so a later resendEquipment or sendEquipmentTo restores the
        // stored helmet for this player.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item))
        )));
    }

    @Override
    public void sendEquipmentTo(Player p)
    {
        if(equipment.size() == 0) return;
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(entityId, equipment));
    }

    @Override
    public void hideHelmetFrom(Player p)
    {
        // Sends AIR in the head slot to one player, hiding the helmet without changing the stored
        // list.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
        )));
    }

    @Override
    public void mountFor(Player p, int passengerId)
    {
        // Here the stand is the vehicle and passengerId the rider, the reverse of spawnFor.
        PacketHelper.sendRawPacket(p, PacketManager.getNmsHandler().createMountPacket(armorStand, new int[]{passengerId}));
    }


    @Override
    public void sendMetadataTo(Player p)
    {
        // Full metadata (flag true) to one player, which is how a pose set by setHeadPose reaches
        // an already spawned client.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), true));
    }

    @Override
    public void setCustomNameFrom(Entity entity)
    {
        net.minecraft.server.v1_16_R3.Entity hand = ((CraftEntity) entity).getHandle();
        // Takes the other entity's display name and forces it visible, then broadcasts metadata
        // with the flag false, where sendMetadataTo and spawning pass true.
        armorStand.setCustomName(hand.getDisplayName());
        armorStand.setCustomNameVisible(true);

        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), false));
    }

    @Override
    public void setCustomNameVisible(boolean name)
    {
        // Only showing an already visible name is skipped; hiding always broadcasts, e.g. visible
        // with name false stores false and sends.
        if (armorStand.getCustomNameVisible() && name)
            return;
        armorStand.setCustomNameVisible(name);
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), false));
    }


    @Override
    public void broadcastRotation(Location loc)
    {
        // Gated on body yaw alone, so a head-yaw or pitch change with yaw unchanged sends nothing;
        // once yaw changed, head rotation always goes out and the look packet only when head yaw
        // or pitch also differs from the last sent values.
        if (armorStand.yaw == lastYaw)
            return;

        lastYaw = armorStand.yaw;

        PacketHelper.sendNearby(loc, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.getHeadRotation())));
        if (armorStand.getHeadRotation() == lastHeadYaw && armorStand.pitch == lastPitch)
            return;

        lastHeadYaw = armorStand.getHeadRotation();
        lastPitch = armorStand.pitch;
        PacketHelper.sendNearby(loc, createLookPacket());
    }

    @Override
    public void broadcastRotationIn(World world)
    {
        // Same gating as broadcastRotation, but sent to every player in the given world instead of
        // near a location.
        if (armorStand.yaw == lastYaw)
            return;

        lastYaw = armorStand.yaw;

        PacketPlayOutEntityHeadRotation h = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.getHeadRotation()));
        PacketHelper.sendToWorld(world, h);
        if (armorStand.getHeadRotation() == lastHeadYaw && armorStand.pitch == lastPitch)
            return;

        lastHeadYaw = armorStand.getHeadRotation();
        lastPitch = armorStand.pitch;

        PacketHelper.sendToWorld(world, createLookPacket());
    }

    @Override
    public void sendRotationTo(Player p)
    {
        // Both packets go out unconditionally and the last* caches stay untouched; the head packet
        // uses yaw and the look packet head rotation, which setYaw and setPositionAndRotation keep
        // equal.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.yaw)));
        PacketHelper.sendRawPacket(p, createLookPacket());
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Head rotation serves as yaw, both angles pass through toAngleByte, and onGround is
        // false.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                armorStand.getId(),
                ReflectionUtils.toAngleByte(armorStand.getHeadRotation()),
                ReflectionUtils.toAngleByte(armorStand.pitch),
                false
        );
    }



    @Override
    public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
    {
        // Updates only cached state; clients see it after a teleport, rotation broadcast or
        // respawn.
        position.set(x, y, z);
        armorStand.pitch = pitch;
        armorStand.yaw = yaw;
        armorStand.setHeadRotation(yaw);
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        // The stand's own coordinates catch up only in createSpawnPackets.
        position.set(x, y, z);
    }

    @Override
    public void teleportInWorld()
    {
        // Built once and shared with sendTeleportTo: index 0 and 6 are fixed, while 1 to 5 are
        // rewritten from position and rotation on each call, so the initial 0 at index 5 never
        // goes out.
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
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.getHeadRotation()));
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.pitch));

        PacketHelper.sendContainerToWorld(world, teleportPacket, false);
    }

    @Override
    public void sendTeleportTo(Player p)
    {
        // Same lazy build and rewrite as teleportInWorld, sent to one player.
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
        teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.getHeadRotation()));
        teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.pitch));

        PacketHelper.sendContainer(p, teleportPacket, false);
    }

    @Override
    public Object getHandle()
    {
        return armorStand;
    }

    private Packet[] createSpawnPackets(net.minecraft.server.v1_16_R3.Entity entity)
    {
        // Copies the cached position onto the stand so the spawn packet built from it carries
        // setPosition changes.
        armorStand.setPosition(position.x, position.y, position.z);
        PacketPlayOutSpawnEntity spawn = new PacketPlayOutSpawnEntity(armorStand);

        Packet[] packets;

        // Flag true puts the whole data watcher in, so marker, invisibility, name and head pose
        // arrive with the spawn.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(armorStand.getId(), armorStand.getDataWatcher(), true);
        // The mount packet goes last, after the packets that create the stand.
        if (entity != null)
        {
            Packet p = (Packet) PacketManager.getNmsHandler().createMountPacket(entity, new int[]{entityId});
            packets = new Packet[]{spawn, metadata, p};
        } else
            packets = new Packet[]{spawn, metadata};

        return packets;
    }

}
