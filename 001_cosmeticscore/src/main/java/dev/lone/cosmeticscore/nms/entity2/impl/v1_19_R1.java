/*
 * Drives a packet-only armor stand for the v1_19_R1 CraftBukkit classes. An EntityArmorStand
 * object supplies id, UUID, data watcher and angles, and PacketHelper sends the resulting packets
 * to one player, players near a location, a world, or everyone. The constructor fixes entityId and
 * position; setPosition, setYaw, setHeadPose and setPositionAndRotation change local state only,
 * and clients see the change on the next teleport, rotation or metadata send. The spawn and show
 * methods send spawn, metadata and an optional mount packet, with the spawn packet itself carrying
 * position and two angles.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;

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
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_19_R1 extends AbstractArmorStand
{
  /**
   * NMS armor stand behind every packet; returned by getHandle.
   */
  private final EntityArmorStand armorStand;
  /**
   * Equipment pairs last set by setHelmet, empty before that; sendEquipmentTo sends nothing while
   * it is empty.
   */
  List equipmentList = new ArrayList();
  /**
   * Raw list with poseItem as its only element, written into the metadata container by
   * sendMetadataTo.
   */
  private final ImmutableList watcherItems;
  /**
   * Entry looked up under EntityArmorStand.bH.a(). setHeadPose passes new poses to it, and
   * watcherItems holds the same object, so sendMetadataTo picks up the current value.
   */
  private final DataWatcher.Item poseItem;
  /**
   * Reused ProtocolLib ENTITY_METADATA container, created on the first sendMetadataTo.
   */
  private PacketContainer metadataPacket;
  /**
   * Last values sent by the rotation broadcasts, all starting at 0.0f. lastHeadYaw is compared
   * with dq(), lastPitch with cg() and lastYaw with ds().
   */
  private float lastHeadYaw,
      lastPitch,
      lastYaw;

  @SuppressWarnings("unchecked")
  public v1_19_R1(Entity entity, Location location, boolean small)
  {
    // this.world, used for sending, comes from entity. The local world handle, which shadows the
    // field inside the constructor, comes from location.
    this.world = entity.getWorld();
    WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
    float yaw = location.getYaw();
    float pitch = location.getPitch();

    this.armorStand = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());

    this.entityId = armorStand.ae();

    // position copies the stand's coordinates read back through cY(). Within this class, only
    // setPosition and setPositionAndRotation change it later.
    this.position = new Position(armorStand.cY().c, armorStand.cY().d, armorStand.cY().e);

    armorStand.o(yaw);
    armorStand.l(yaw);
    armorStand.p(pitch);
    // small is passed to t, while e and j always get true.
    armorStand.t(small);
    armorStand.e(true);
    armorStand.j(true);

    DataWatcher dataWatcher = armorStand.ai();
    // The map is located by field type through reflection. If the key below is absent, poseItem is
    // null and setHeadPose would fail on its first call.
    Int2ObjectMap fieldValue = (Int2ObjectMap)ReflectionUtils.getFieldValue(ReflectionUtils.getFieldByType(DataWatcher.class, Int2ObjectMap.class), dataWatcher);
    poseItem = (DataWatcher.Item) fieldValue.get(EntityArmorStand.bH.a());

    watcherItems = ImmutableList.of(poseItem);
  }

  @Override
  public float getHeadYaw()
  {
    return armorStand.dq();
  }

  @Override
  public float getPitch()
  {
    return armorStand.ds();
  }

  @Override
  public void setYaw(float yaw)
  {
    armorStand.o(yaw);
    armorStand.l(yaw);
  }

  @Override
  public void syncYawWith(Entity entity)
  {
    // Requires a CraftLivingEntity. The aX field of its handle is passed to o and l, the same
    // calls setYaw makes.
    final float fixedHeadYaw = ( (CraftLivingEntity)entity ).getHandle().aX;
    armorStand.o(fixedHeadYaw);
    armorStand.l(fixedHeadYaw);
  }

  @Override
  public void setHeadPose(org.bukkit.entity.Player player, float x, float y, float z)
  {
    Vector3f currentPose = (Vector3f) poseItem.b();
    // Only writes when at least one component differs. For example, current (0,0,0) with a request
    // of (0,0,0) leaves the entry alone, while (0,15,0) replaces it.
    if (currentPose.b() != x || currentPose.c() != y || currentPose.d() != z)
    {
      poseItem.a(new Vector3f(x, y, z));
    }
  }

  @Override
  public void updateEntity(org.bukkit.entity.Entity entity)
  {
    // Sends spawn and metadata, plus a mount packet with this stand as passenger of entity when
    // entity is non-null. No teleport or rotation packet follows.
    net.minecraft.world.entity.Entity nmsEntity = null;
    if (entity != null)
    {
      CraftEntity craftEntity = (CraftEntity)entity;
      nmsEntity = craftEntity.getHandle();
    }
    PacketHelper.sendToWorld(world, createSpawnPackets(nmsEntity));
  }

  @Override
  public void spawnInWorld()
  {
    PacketHelper.sendToWorld(world, createSpawnPackets((net.minecraft.world.entity.Entity)null));
  }

  @Override
  public void destroy()
  {
    // Broadcast to every player through PacketHelper.broadcast, not limited to world.
    PacketHelper.broadcast(new PacketPlayOutEntityDestroy(new int[]{ this.entityId }));
  }

  @Override
  public void spawnFor(Entity entity)
  {
    // Sends only a mount packet, with entity as vehicle and this stand's id as passenger, to
    // players near entity; the stand must already exist on those clients.
    net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity)entity).getHandle();
    Packet spawnEntityPacket = (Packet)PacketManager.getNmsHandler().createMountPacket(nmsEntity, new int[]{ this.entityId });

    PacketHelper.sendNearby(entity.getLocation(), spawnEntityPacket);
  }

  @Override
  public void spawnForPlayer(org.bukkit.entity.Player player, Entity entity)
  {
    // Like updateEntity, but the packets go to one player.
    net.minecraft.world.entity.Entity nmsEntity = null;
    if (entity != null)
    {
      CraftEntity craftEntity = (CraftEntity)entity;
      nmsEntity = craftEntity.getHandle();
    }
    PacketHelper.sendPackets(player, createSpawnPackets(nmsEntity));
  }

  @Override
  public void hideFrom(org.bukkit.entity.Player player)
  {
    // Removes the stand for this player only.
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(new int[]{ this.entityId }));
  }

  @Override
  public void showTo(org.bukkit.entity.Player player)
  {
    // Spawn and metadata without a mount packet.
    PacketHelper.sendPackets(player, createSpawnPackets((net.minecraft.world.entity.Entity)null));
  }

  @Override
  public void setHelmet(ItemStack helmet)
  {
    // Stores a single EnumItemSlot.f pair with an NMS copy of helmet and sends it to the world.
    // resendEquipment and sendEquipmentTo resend this stored list.
    equipmentList = List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet)));
    PacketPlayOutEntityEquipment packetPlayOutEntityEquipment = new PacketPlayOutEntityEquipment(entityId, equipmentList);
    PacketHelper.sendToWorld(world, packetPlayOutEntityEquipment);
  }

  @Override
  public void resendEquipment()
  {
    PacketPlayOutEntityEquipment packetPlayOutEntityEquipment = new PacketPlayOutEntityEquipment(entityId, equipmentList);
    PacketHelper.sendToWorld(world, packetPlayOutEntityEquipment);
  }

  @Override
  public void sendHelmetTo(org.bukkit.entity.Player player, ItemStack helmet)
  {
    // One-off packet; equipmentList is not changed.
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet)))));
  }

  @Override
  public void sendEquipmentTo(org.bukkit.entity.Player player)
  {
    if (equipmentList.size() == 0) return;
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, equipmentList));
  }

  @Override
  public void hideHelmetFrom(org.bukkit.entity.Player player)
  {
    // Sends AIR in the same slot to one player, leaving equipmentList as is so sendEquipmentTo can
    // restore it.
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))))));
  }

  @Override
  public void mountFor(org.bukkit.entity.Player player, int passengerId)
  {
    // The id is sent as the passenger list of a mount packet for this stand.
    PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().createMountPacket(armorStand, new int[]{passengerId}));
  }

  @Override
  public void sendMetadataTo(org.bukkit.entity.Player player)
  {
    if (metadataPacket == null)
    {
      metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
      metadataPacket.getModifier().write(0, entityId);
    }
    // Only the id is written when the container is created. The item list is rewritten each call,
    // so pose changes since the last call are included.
    metadataPacket.getModifier().write(1, watcherItems);
    PacketHelper.sendContainer(player, metadataPacket, false);
  }

  @Override
  public void setCustomNameFrom(org.bukkit.entity.Entity entity)
  {
    net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity)entity).getHandle();
    armorStand.b(nmsEntity.C_());
    armorStand.n(true);

    // The name is taken from the entity's handle through C_() and passed to b, and n gets true. A
    // metadata packet from the stand's DataWatcher with arguments false and true is then broadcast
    // to everyone.
    PacketPlayOutEntityMetadata metadataChangePacket = new PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false, true);
    PacketHelper.broadcast(metadataChangePacket);
  }

  @Override
  public void setCustomNameVisible(boolean customNameVisible)
  {
    // Returns early only when ct() is true and visibility is requested; a request to hide always
    // proceeds and is broadcast.
    if (armorStand.ct() && customNameVisible)
    {
      return;
    }
    armorStand.n(customNameVisible);

    PacketPlayOutEntityMetadata metadataChangePacket = new PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false, true);
    PacketHelper.broadcast(metadataChangePacket);
  }

  @Override
  public void broadcastRotation(Location location)
  {
    // No packets at all when dq() equals lastHeadYaw. Otherwise the head rotation goes near
    // location, and the look packet follows only if cg() or ds() changed. For example, with
    // lastHeadYaw 0, dq() 90 and cg() and ds() unchanged, one head packet is sent and no look
    // packet.
    if (armorStand.dq() == lastHeadYaw) return;

    lastHeadYaw = armorStand.dq();
    PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dq()));
    PacketHelper.sendNearby(location, packetPlayOutEntityHeadRotation);


    if (armorStand.cg() == lastPitch && armorStand.ds() == lastYaw) return;

    lastPitch = armorStand.cg();
    lastYaw = armorStand.ds();

    PacketPlayOutEntity packetPlayOutEntity = createLookPacket();
    PacketHelper.sendNearby(location, packetPlayOutEntity);
  }

  @Override
  public void broadcastRotationIn(World world)
  {
    // Same checks as broadcastRotation, sent to every player in world. Both methods update the
    // same last-sent fields.
    if (armorStand.dq() == lastHeadYaw) return;

    lastHeadYaw = armorStand.dq();
    PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dq()));
    PacketHelper.sendToWorld(world, packetPlayOutEntityHeadRotation);


    if (armorStand.cg() == lastPitch && armorStand.ds() == lastYaw) return;

    lastPitch = armorStand.cg();
    lastYaw = armorStand.ds();

    PacketPlayOutEntity packetPlayOutEntity = createLookPacket();
    PacketHelper.sendToWorld(world, packetPlayOutEntity);
  }

  @Override
  public void sendRotationTo(org.bukkit.entity.Player player)
  {
    // Sends both packets every time and leaves the last-sent fields unchanged.
    PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dq()));
    PacketHelper.sendRawPacket(player, packetPlayOutEntityHeadRotation);

    PacketPlayOutEntity packetPlayOutEntity = createLookPacket();
    PacketHelper.sendRawPacket(player, packetPlayOutEntity);
  }

  private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
  {
    // Uses ae(), then cg() and ds() converted by toAngleByte, with false as the last argument.
    return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.ae(), ReflectionUtils.toAngleByte(armorStand.cg()), ReflectionUtils.toAngleByte(armorStand.ds()), false);
  }

  @Override
  public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
  {
    // Local state only; nothing is sent until a teleport method runs. Note that pitch comes before
    // yaw in the parameters.
    position.set(x, y, z);
    armorStand.p(pitch);
    armorStand.o(yaw);
    armorStand.l(yaw);
  }

  @Override
  public void setPosition(double x, double y, double z)
  {
    position.set(x, y, z);
  }

  @Override
  public void teleportInWorld()
  {
    // teleportPacket is inherited and shared with sendTeleportTo, and whichever runs first creates
    // it. ProtocolLib writes by field index: 0 the id, 1 to 3 the position doubles, 4 and 5 angle
    // bytes from cg() and ds(), and 6 false.
    if (teleportPacket == null)
    {
      teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
      teleportPacket.getModifier().write(0, this.entityId);
      teleportPacket.getModifier().write(5, (byte)0);
      teleportPacket.getModifier().write(6, false);
    }
    teleportPacket.getModifier().write(1, this.position.x);
    teleportPacket.getModifier().write(2, this.position.y);
    teleportPacket.getModifier().write(3, this.position.z);
    teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.cg()));
    teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.ds()));
    PacketHelper.sendContainerToWorld(this.world, teleportPacket, false);
  }

  @Override
  public void sendTeleportTo(org.bukkit.entity.Player player)
  {
    // Same container and writes as teleportInWorld, sent only to player.
    if (teleportPacket == null)
    {
      teleportPacket = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
      teleportPacket.getModifier().write(0, this.entityId);
      teleportPacket.getModifier().write(5, (byte)0);
      teleportPacket.getModifier().write(6, false);
    }
    teleportPacket.getModifier().write(1, this.position.x);
    teleportPacket.getModifier().write(2, this.position.y);
    teleportPacket.getModifier().write(3, this.position.z);
    teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.cg()));
    teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.ds()));
    PacketHelper.sendContainer(player, teleportPacket, false);
  }

  @Override
  public Object getHandle()
  {
    return armorStand;
  }

  private Packet[] createSpawnPackets(net.minecraft.world.entity.Entity passenger)
  {
    Packet[] packets;
    // Coordinates come from position, so a setPosition before spawning is reflected. Besides id,
    // UUID and the ds() and dq() angles, it passes 0, dd() and the aZ field.
    PacketPlayOutSpawnEntity spawnEntityPacket = new PacketPlayOutSpawnEntity(armorStand.ae(), armorStand.co(), this.position.x, this.position.y, this.position.z, armorStand.ds(), armorStand.dq(), armorStand.ad(), 0, armorStand.dd(), armorStand.aZ);

    // Built from the stand's DataWatcher with true as the third argument; this local shadows the
    // metadataPacket field.
    PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.ai(), true);

    // The mount packet comes last, after the spawn packet that creates the id it names.
    if (passenger != null)
    {
      Packet passengerPacket = (Packet)PacketManager.getNmsHandler().createMountPacket(passenger, new int[]{entityId});
      packets = new Packet[]{spawnEntityPacket, metadataPacket, passengerPacket};
    }
    else
    {
      packets = new Packet[]{spawnEntityPacket, metadataPacket};
    }
    return packets;
  }
}
