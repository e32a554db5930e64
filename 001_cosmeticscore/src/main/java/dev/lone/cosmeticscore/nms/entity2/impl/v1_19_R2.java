/*
 * Creates an armor stand object against the v1_19_R2 CraftBukkit classes and shows it to clients
 * through packets. The constructor builds the stand at a location, copies its id and starting
 * coordinates into the inherited entityId and position fields, and fetches one data-watcher entry
 * by reflection. The spawn, equipment, metadata, rotation and teleport methods then read the
 * stand's current state, build packets from it and hand them to PacketHelper. PacketHelper sends
 * them to a world, to nearby players, to everyone or to one player. Between calls the class keeps
 * the stored helmet, the last broadcast rotation and two reusable ProtocolLib containers.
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
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Spawn and teleport packets take their coordinates from position, which setPosition and
 * setPositionAndRotation update. Rotation is read back from the stand itself.
 */
public class v1_19_R2 extends AbstractArmorStand
{
  /**
   * The stand whose id, rotation, flags and watcher data feed every packet here. getHandle exposes
   * it.
   */
  private final EntityArmorStand armorStand;
  /**
   * Holds the helmet from the last setHelmet call and starts empty. sendEquipmentTo sends nothing
   * while it is empty, but resendEquipment sends it as it is.
   */
  List equipmentList = new ArrayList();
  /**
   * A one-entry list holding poseItem. It is the only input sendMetadataTo turns into metadata
   * values.
   */
  private final ImmutableList watcherItems;
  /**
   * The watcher's own entry, found through reflection in the constructor. Because setHeadPose
   * writes into it directly, metadata built from it afterwards carries the new value.
   */
  private final DataWatcher.Item poseItem;
  /**
   * A ProtocolLib metadata container created on the first sendMetadataTo call and then reused.
   * Only its value list changes on later calls.
   */
  private PacketContainer metadataPacket;
  /**
   * The values last sent by broadcastRotation or broadcastRotationIn, which share them. All three
   * start at 0. sendRotationTo neither reads nor updates them.
   */
  private float lastHeadYaw,
      lastPitch,
      lastYaw;

  /**
   * The world field comes from entity, but the stand is created in location's world. Yaw goes
   * through both p and l, pitch through q, and small through t, followed by e(true) and j(true).
   */
  @SuppressWarnings("unchecked")
  public v1_19_R2(Entity entity, Location location, boolean small)
  {
    this.world = entity.getWorld();
    WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
    float yaw = location.getYaw();
    float pitch = location.getPitch();

    this.armorStand = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());

    // The stand's id becomes entityId, which every packet below uses to address it.
    this.entityId = armorStand.ah();

    // Starts at the coordinates the stand reports right after construction. Within this class only
    // setPosition and setPositionAndRotation move it afterwards.
    this.position = new Position(armorStand.dd().c, armorStand.dd().d, armorStand.dd().e);

    armorStand.p(yaw);
    armorStand.l(yaw);
    armorStand.q(pitch);
    armorStand.t(small);
    armorStand.e(true);
    armorStand.j(true);

    DataWatcher dataWatcher = armorStand.al();
    // Finds the watcher's Int2ObjectMap field by type and looks up the entry keyed by bH.a().
    // Keeping the reference lets setHeadPose and sendMetadataTo share state with the watcher.
    Int2ObjectMap fieldValue = (Int2ObjectMap)ReflectionUtils.getFieldValue(ReflectionUtils.getFieldByType(DataWatcher.class, Int2ObjectMap.class), dataWatcher);
    poseItem = (DataWatcher.Item) fieldValue.get(EntityArmorStand.bH.a());

    watcherItems = ImmutableList.of(poseItem);
  }

  @Override
  public float getHeadYaw()
  {
    return armorStand.dv();
  }

  @Override
  public float getPitch()
  {
    return armorStand.dx();
  }

  @Override
  public void setYaw(float yaw)
  {
    armorStand.p(yaw);
    armorStand.l(yaw);
  }

  /**
   * Copies aX from the entity's handle into both yaw setters. An entity that is not a
   * CraftLivingEntity makes the cast throw a ClassCastException.
   */
  @Override
  public void syncYawWith(Entity entity)
  {
    final float fixedHeadYaw = ( (CraftLivingEntity)entity ).getHandle().aX;
    armorStand.p(fixedHeadYaw);
    armorStand.l(fixedHeadYaw);
  }

  /**
   * Replaces the entry's value only when x, y or z differs from the current Vector3f. Nothing is
   * sent here; the pose reaches clients through a later sendMetadataTo or spawn packet set.
   */
  @Override
  public void setHeadPose(org.bukkit.entity.Player player, float x, float y, float z)
  {
    Vector3f currentPose = (Vector3f) poseItem.b();
    if (currentPose.b() != x || currentPose.c() != y || currentPose.d() != z)
    {
      poseItem.a(new Vector3f(x, y, z));
    }
  }

  /**
   * Resends the whole spawn set to the world. A null entity yields the same two packets as
   * spawnInWorld, while a non-null one adds a mount packet.
   */
  @Override
  public void updateEntity(org.bukkit.entity.Entity entity)
  {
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

  /**
   * Broadcasts a destroy packet for entityId. hideFrom sends the same packet to a single player.
   */
  @Override
  public void destroy()
  {
    PacketHelper.broadcast(new PacketPlayOutEntityDestroy(new int[]{ this.entityId }));
  }

  /**
   * Sends only the mount packet built from entity and this stand's id, to players near entity. No
   * spawn packet goes out, so receivers need the stand shown already.
   */
  @Override
  public void spawnFor(Entity entity)
  {
    net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity)entity).getHandle();
    Packet spawnEntityPacket = (Packet)PacketManager.getNmsHandler().createMountPacket(nmsEntity, new int[]{ this.entityId });

    PacketHelper.sendNearby(entity.getLocation(), spawnEntityPacket);
  }

  /**
   * Per-player counterpart of updateEntity, with the same null handling for entity.
   */
  @Override
  public void spawnForPlayer(org.bukkit.entity.Player player, Entity entity)
  {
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
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityDestroy(new int[]{ this.entityId }));
  }

  @Override
  public void showTo(org.bukkit.entity.Player player)
  {
    PacketHelper.sendPackets(player, createSpawnPackets((net.minecraft.world.entity.Entity)null));
  }

  /**
   * Replaces equipmentList with a single slot-f pair holding a copy of helmet, then sends it to
   * the world. resendEquipment and sendEquipmentTo reuse this stored list.
   */
  @Override
  public void setHelmet(ItemStack helmet)
  {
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
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet)))));
  }

  @Override
  public void sendEquipmentTo(org.bukkit.entity.Player player)
  {
    // Players get nothing until setHelmet has stored a list.
    if (equipmentList.size() == 0) return;
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, equipmentList));
  }

  /**
   * Sends AIR in slot f to one player and leaves equipmentList unchanged, so a later
   * sendEquipmentTo shows the stored helmet again.
   */
  @Override
  public void hideHelmetFrom(org.bukkit.entity.Player player)
  {
    PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))))));
  }

  /**
   * Builds the mount packet with this stand as createMountPacket's entity and passengerId as the
   * single id, the reverse of the pairing in spawnFor.
   */
  @Override
  public void mountFor(org.bukkit.entity.Player player, int passengerId)
  {
    PacketHelper.sendRawPacket(player, PacketManager.getNmsHandler().createMountPacket(armorStand, new int[]{passengerId}));
  }

  @Override
  public void sendMetadataTo(org.bukkit.entity.Player player)
  {
    // On the first call this creates the container and writes entityId into field 0 once. Later
    // calls only overwrite field 1.
    if (metadataPacket == null)
    {
      metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
      metadataPacket.getModifier().write(0, entityId);
    }
    // Rebuilt from the pose entry on every call, so the current pose is what gets sent.
    metadataPacket.getModifier().write(1, extractItemValues(watcherItems));
    PacketHelper.sendContainer(player, metadataPacket, false);
  }

  /**
   * Copies C_() from the entity onto the stand through b(...) and sets n(true). It then broadcasts
   * the watcher's b() list.
   */
  @Override
  public void setCustomNameFrom(org.bukkit.entity.Entity entity)
  {
    net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity)entity).getHandle();
    armorStand.b(nmsEntity.C_());
    armorStand.n(true);

    // packet
    List list = armorStand.al().b();
    // A null list from the watcher means nothing is broadcast.
    if (list == null) return;
    PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(armorStand.ah(), list);
    PacketHelper.broadcast(packetPlayOutEntityMetadata);
  }

  @Override
  public void setCustomNameVisible(boolean customNameVisible)
  {
    // A request to show the name returns before any change or packet when cx() already reports
    // true. Every other case writes the flag and broadcasts.
    if (armorStand.cx() && customNameVisible)
    {
      return;
    }
    armorStand.n(customNameVisible);

    // packet
    List list = armorStand.al().b();
    if (list == null) return;
    PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(armorStand.ah(), list);
    PacketHelper.broadcast(packetPlayOutEntityMetadata);
  }

  @Override
  public void broadcastRotation(Location location)
  {
    // The head check gates the whole method: if the getHeadYaw value equals lastHeadYaw, it
    // returns before pitch and body are compared, so a change in those alone sends nothing. For
    // example, with all last values at 0 and the head value at 90, it sends head rotation and
    // stores 90. It then sends a look packet unless ck() and dx() are both still 0.
    if (armorStand.dv() == lastHeadYaw) return;

    lastHeadYaw = armorStand.dv();
    PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dv()));
    PacketHelper.sendNearby(location, packetPlayOutEntityHeadRotation);


    // A look packet goes out only when ck() or dx() differs from the stored values.
    if (armorStand.ck() == lastPitch && armorStand.dx() == lastYaw) return;

    lastPitch = armorStand.ck();
    lastYaw = armorStand.dx();

    PacketPlayOutEntity packetPlayOutEntity = createLookPacket();
    PacketHelper.sendNearby(location, packetPlayOutEntity);
  }

  /**
   * Same change checks as broadcastRotation, sending to the given world instead of near a
   * location.
   */
  @Override
  public void broadcastRotationIn(World world)
  {
    if (armorStand.dv() == lastHeadYaw) return;

    lastHeadYaw = armorStand.dv();
    PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dv()));
    PacketHelper.sendToWorld(world, packetPlayOutEntityHeadRotation);


    if (armorStand.ck() == lastPitch && armorStand.dx() == lastYaw) return;

    lastPitch = armorStand.ck();
    lastYaw = armorStand.dx();

    PacketPlayOutEntity packetPlayOutEntity = createLookPacket();
    PacketHelper.sendToWorld(world, packetPlayOutEntity);
  }

  /**
   * Sends head rotation and then look to one player every time, without touching the last-sent
   * fields.
   */
  @Override
  public void sendRotationTo(org.bukkit.entity.Player player)
  {
    PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dv()));
    PacketHelper.sendRawPacket(player, packetPlayOutEntityHeadRotation);

    PacketPlayOutEntity packetPlayOutEntity = createLookPacket();
    PacketHelper.sendRawPacket(player, packetPlayOutEntity);
  }

  /**
   * Carries ck() and dx() as angle bytes, with false as the final argument.
   */
  private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
  {
    return new PacketPlayOutEntity.PacketPlayOutEntityLook(armorStand.ah(), ReflectionUtils.toAngleByte(armorStand.ck()), ReflectionUtils.toAngleByte(armorStand.dx()), false);
  }

  /**
   * Only stores values; clients see them after a teleport, spawn or rotation method runs.
   */
  @Override
  public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw)
  {
    this.position.set(x, y, z);
    this.armorStand.q(pitch);
    this.armorStand.p(yaw);
    this.armorStand.l(yaw);
  }

  @Override
  public void setPosition(double x, double y, double z)
  {
    position.set(x, y, z);
  }

  @Override
  public void teleportInWorld()
  {
    // The container is shared with sendTeleportTo and created once. Fields 0 and 6 are set at
    // creation, while fields 1 to 5 are rewritten on each call with the position and the angle
    // bytes of ck() and dx().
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
    teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.ck()));
    teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.dx()));
    PacketHelper.sendContainerToWorld(this.world, teleportPacket, false);
  }

  @Override
  public void sendTeleportTo(org.bukkit.entity.Player player)
  {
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
    teleportPacket.getModifier().write(4, ReflectionUtils.toAngleByte(armorStand.ck()));
    teleportPacket.getModifier().write(5, ReflectionUtils.toAngleByte(armorStand.dx()));
    PacketHelper.sendContainer(player, teleportPacket, false);
  }

  @Override
  public Object getHandle()
  {
    return armorStand;
  }

  /**
   * Orders spawn before metadata and the optional mount packet, so the later packets name an
   * entity id the receiver has already been given.
   */
  private Packet[] createSpawnPackets(net.minecraft.world.entity.Entity passenger)
  {
    Packet[] packets;
    // Coordinates come from position rather than the stand, so values set through setPosition
    // appear here.
    PacketPlayOutSpawnEntity spawnEntityPacket = new PacketPlayOutSpawnEntity(armorStand.ah(), armorStand.cs(), this.position.x, this.position.y, this.position.z, armorStand.dx(), armorStand.dv(), armorStand.ag(), 0, armorStand.di(), armorStand.aZ);

    PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityId, armorStand.al().c());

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

  /**
   * Adds e() of each entry to a list created on the first entry. An empty input therefore returns
   * null, while the one-entry watcherItems gives a one-element list.
   */
  public List extractItemValues(List entries)
  {
    List values = null;
    for (DataWatcher.Item entry : (List<DataWatcher.Item>)entries)
    {
      if (values == null)
      {
        values = new ArrayList();
      }
      values.add(entry.e());
    }
    return values;
  }
}
