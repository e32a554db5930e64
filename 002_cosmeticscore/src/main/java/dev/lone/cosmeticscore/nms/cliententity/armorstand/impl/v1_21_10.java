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
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Client-side armor stand for this server version: the NMS entity is never added to the world, it
 * only holds state that is turned into packets for the players in viewers.
 */
public class v1_21_10 extends ClientArmorStand {

  private final EntityArmorStand armorStand;
  private final ImmutableList dataItems;
  private final DataWatcher.Item poseItem;
  private PacketContainer metadataPacket;

  // cache rotation
  private float lastHeadYaw;
  private float lastYaw;
  private float lastPitch;

  private PacketPlayOutEntityEquipment
      heldItemPacket, altItemPacket, emptyEquipmentPacket;

  /**
   * The pose watcher item is read once here and mutated by setHeadPose, so metadata sent later
   * picks up the current head pose without another lookup.
   */
  public v1_21_10(Location location, boolean marker) {
    this.world = location.getWorld();
    WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
    float yaw = location.getYaw(), pitch = location.getPitch();
    this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
    this.entityId = armorStand.az();
    this.position = new Position(armorStand.dD().g, armorStand.dD().h, armorStand.dD().i);

    // Body rotation
    armorStand.v(yaw);
    armorStand.r(yaw);
    // Face rotation
    armorStand.w(pitch);
    armorStand.v(marker);
    armorStand.g(true);
    armorStand.l(true);

    poseItem = armorStand.aC().b(EntityArmorStand.o);
    dataItems = ImmutableList.of(poseItem);

    // init packet caches
    emptyEquipmentPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
        )
    );
    // Starts as an air item so resendEquipment and sendPacketForRideOffset never meet a null
    // packet before any item is set.
    heldItemPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
        )
    );
    altItemPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
        )
    );
  }

  @Override
  public float getHeadYaw() {
    return armorStand.dX();
  }

  @Override
  public float getPitch() {
    return armorStand.dZ();
  }

  @Override
  public void setYaw(float yaw) {
    armorStand.v(yaw);
    armorStand.r(yaw);
  }

  @Override
  public void copyYawFrom(Entity entity) {
    var nmsEntity = ((CraftLivingEntity) entity).getHandle();
    float yaw = nmsEntity.bB;
    armorStand.v(yaw);
    armorStand.r(yaw);
  }

  @Override
  public void setHeadPose(float x, float y, float z) {
    Vector3f pose = (Vector3f) poseItem.b();
    // Writes the watcher only when a component differs, so an unchanged pose is not marked dirty
    // again.
    if (pose.a() != x || pose.b() != y || pose.c() != z) {
      poseItem.a(new Vector3f(x, y, z));
    }
  }

  @Override
  public void sendSpawnToViewers() {
    Packets.sendInWorld(
        world,
        viewers,
        createSpawnBundle(false)
    );
  }

  @Override
  public void destroyForViewers() {
    Packets.sendInWorld(
        world,
        viewers,
        new PacketPlayOutEntityDestroy(entityId)
    );
    EntityUtil.handlePassengerRemoval(vehicleId, entityId, false);
  }

  @Override
  public void sendPacketNearEntity(Entity entity) {
    // Mounts this stand onto vehicleId, not onto the given entity; the entity only picks the
    // location that nearby viewers are taken from.
    Packet<?> packet = (Packet<?>) EntityUtil.createMountPacket(false, vehicleId, entityId);

    Packets.sendNearby(
        entity.getLocation(),
        viewers,
        packet
    );
  }

  @Override
  public void hideFrom(Player player) {
    Packets.sendTo(
        player,
        new PacketPlayOutEntityDestroy(entityId)
    );
    EntityUtil.handlePassengerRemoval(vehicleId, entityId, true);
  }

  @Override
  public void showTo(Player player) {
    Packets.sendTo(
        player,
        createSpawnBundle(true)
    );
  }

  @Override
  public void setHeldItem(org.bukkit.inventory.ItemStack item) {
    heldItemPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))
        )
    );
    Packets.sendInWorld(
        world,
        viewers,
        heldItemPacket
    );
  }

  @Override
  public void sendHeldItemTo(Player player, org.bukkit.inventory.ItemStack item) {
    Packets.sendTo(
        player,
        new PacketPlayOutEntityEquipment(entityId,
            List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))
            )
        )
    );
  }

  @Override
  public void resendEquipment(Player player) {
    //If empty, don't send
    if (heldItemPacket.e().isEmpty()) return;
    sendPacketForRideOffset(player, heldItemPacket, altItemPacket);
  }

  /**
   * @param player player that needs empty equipment sent to them
   */
  @Override
  public void sendEmptyEquipmentTo(Player player) {
    Packets.sendTo(
        player,
        emptyEquipmentPacket
    );
  }

  @Override
  public void sendMountTo(Player player, int entityToMountId) {
    int vehicleEntityId = armorStand.az();
    Packets.sendTo(
        player,
        EntityUtil.createMountPacket(true, vehicleEntityId, entityToMountId)
    );
  }

  @Override
  public void sendMetadataTo(Player player) {
    // The container and its entity id are built once and reused; only the data list in field 1 is
    // rewritten before each send.
    if (metadataPacket == null) {
      metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
      metadataPacket.getModifier().write(0, entityId);
    }
    // When dataItems has no entries, dataValuesToDataItems returns null and null is written into
    // field 1.
    metadataPacket.getModifier().write(1, dataValuesToDataItems(dataItems));
    Packets.sendContainer(player, metadataPacket, false);
  }

  @Override
  public void sendMetadataAt(Location location) {
    if (metadataPacket == null) {
      metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
      metadataPacket.getModifier().write(0, entityId);
    }
    metadataPacket.getModifier().write(1, dataValuesToDataItems(dataItems));
    Packets.sendContainerNearby(
        location,
        viewers,
        metadataPacket,
        false
    );
  }

  /**
   * Update equipment to print on client
   */
  @Override
  public void updateEquipmentForViewers(org.bukkit.inventory.ItemStack legacyItem, org.bukkit.inventory.ItemStack newItem) {
    heldItemPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(legacyItem))
        )
    );
    altItemPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(newItem))
        )
    );

    // Players already in viewers are skipped; for every other player the packet chosen by that
    // player's ride offset is sent to the viewers set.
    for (Player player : world.getPlayers()) {
      if (viewers.contains(player)) {
        continue;
      }
      Packets.sendInWorld(
          world,
          viewers,
          Protocol.hasNewRideOffset(player) ? altItemPacket : heldItemPacket
      );
    }
  }

  @Override
  public void sendEquipmentTo(Player player, org.bukkit.inventory.ItemStack legacyArmorStandItem, org.bukkit.inventory.ItemStack newArmorStandItem) {
    Packets.sendTo(
        player,
        new PacketPlayOutEntityEquipment(entityId,
            List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(
                    Protocol.hasNewRideOffset(player) ? newArmorStandItem : legacyArmorStandItem
                ))
            )
        )
    );
  }

  @Override
  public void copyDisplayName(Entity owner) {
    net.minecraft.world.entity.Entity nmsArmoredEntity = ((CraftEntity) owner).getHandle();
    armorStand.b(nmsArmoredEntity.S_());
    armorStand.p(true);
    // Only watcher entries marked dirty since the last read are returned, and a null result means
    // nothing changed, so no packet is sent.
    List list = armorStand.aC().b();
    if (list == null) return;

    Packets.sendInWorld(
        world,
        viewers,
        new PacketPlayOutEntityMetadata(armorStand.az(), list)
    );
  }

  @Override
  public void setNameVisible(boolean visible) {
    // A name that is already visible is not set again, so no redundant metadata goes out; hiding
    // always goes through.
    if (armorStand.cY() && visible) {
      return;
    }
    armorStand.p(visible);
    List list = armorStand.aC().b();
    if (list == null) return;

    Packets.sendInWorld(
        world,
        viewers,
        new PacketPlayOutEntityMetadata(armorStand.az(), list)
    );
  }

  /**
   * Broadcasts head yaw when it changed, then the look rotation when that changed too,
   * body yaw is done by setYaw
   */
  @Override
  public void syncRotationAt(Location location) {
    // An unchanged head yaw returns before the look check, so a body yaw or pitch change alone
    // sends nothing here.
    if (armorStand.dX() == lastHeadYaw) {
      return;
    }
    lastHeadYaw = armorStand.dX();
    PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dX()));

    Packets.sendNearby(
        location,
        viewers,
        headRotationPacket
    );

    if (armorStand.cN() == lastYaw && armorStand.dZ() == lastPitch) {
      return;
    }
    lastYaw = armorStand.cN();
    lastPitch = armorStand.dZ();
    PacketPlayOutEntity.PacketPlayOutEntityLook rotationPacket = createLookPacket();

    Packets.sendNearby(
        location,
        viewers,
        rotationPacket
    );
  }

  @Override
  public void sendRotationTo(Player player) {
    Packets.sendTo(
        player,
        new PacketPlayOutEntityHeadRotation(armorStand, Nms.toNmsAngle(armorStand.dX()))
    );

    Packets.sendTo(
        player,
        createLookPacket()
    );
  }

  private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
    return new PacketPlayOutEntity.PacketPlayOutEntityLook(
        armorStand.az(),
        Nms.toNmsAngle(armorStand.cN()),
        Nms.toNmsAngle(armorStand.dZ()),
        false);
  }

  @Override
  public void setPositionAndRotation(double x, double y, double z, float yaw, float pitch) {
    // Only the cached position moves; the NMS entity keeps its spawn coordinates, and the spawn
    // and teleport packets read position.
    position.set(x, y, z);
    armorStand.w(yaw);
    armorStand.v(pitch);
    armorStand.r(pitch);
  }

  @Override
  public void setPosition(double x, double y, double z) {
    position.set(x, y, z);
  }

  @Override
  public void sendTeleportToViewers() {
    Packets.sendInWorld(
        world,
        viewers,
        createTeleportPacket()
    );
  }

  @Override
  public void sendTeleportTo(Player player) {
    Packets.sendTo(
        player,
        createTeleportPacket()
    );
  }

  private PacketPlayOutEntityTeleport createTeleportPacket() {
    // The empty relative set means the coordinates and angles are absolute, with zero velocity.
    return new PacketPlayOutEntityTeleport(
        entityId,
        new PositionMoveRotation(
            new Vec3D(
                position.x,
                position.y,
                position.z
            ),
            Vec3D.c,
            armorStand.cN(),
            armorStand.dZ()
        ),
        Set.of(),
        false
    );
  }

  @Override
  public Object getHandle() {
    return armorStand;
  }

  // Spawn and metadata packets, plus the mount packet when a vehicle is set
  private ClientboundBundlePacket createSpawnBundle(boolean includeMetaPacket) {
    PacketPlayOutSpawnEntity spawnPacket =
        new PacketPlayOutSpawnEntity(
            armorStand.az(),
            armorStand.cT(),
            position.x,
            position.y,
            position.z,
            armorStand.dZ(),
            armorStand.dX(),
            armorStand.ax(),
            0,
            armorStand.dI(),
            armorStand.bD
        );
    // Full watcher state rather than only dirty entries, so a freshly spawned client entity gets
    // every value.
    PacketPlayOutEntityMetadata metadataPacket =
        new PacketPlayOutEntityMetadata(entityId, armorStand.aC().c());

    // A vehicleId of -1 means no vehicle, and then the bundle carries no mount packet.
    if (vehicleId != -1) {
      PacketPlayOutMount mountPacket = (PacketPlayOutMount) EntityUtil.createMountPacket(includeMetaPacket, vehicleId, entityId);

      // Bundled so the client applies spawn, metadata and mount together, in this order, since the
      // mount needs the entity to exist.
      return new ClientboundBundlePacket(
          List.of(
              spawnPacket,
              metadataPacket,
              mountPacket
          )
      );
    }

    return new ClientboundBundlePacket(
        List.of(
            spawnPacket,
            metadataPacket
        )
    );
  }

  @SuppressWarnings("rawtypes")
  public @Nullable List dataValuesToDataItems(List dataValues) {
    // Stays null when the input is empty, so callers get null instead of an empty list.
    List list = null;

    for (DataWatcher.Item item : (List<DataWatcher.Item>) dataValues) {
      if (list == null) {
        list = new ArrayList<>();
      }
      list.add(item.e());
    }

    return list;
  }

  /**
   * Clients with the newer ride offset get the second packet and all others the first, so the same
   * item can sit at the right height on both.
   */
  static void sendPacketForRideOffset(Player receiver, Object packet, Object newRideHeightPacket) {
    Packets.sendTo(
        receiver,
        Protocol.hasNewRideOffset(receiver) ? newRideHeightPacket : packet
    );
  }

  static void broadcastPacketForRideOffset(World world, Object packet, Object newRideHeightPacket) {
    for (Player receiver : world.getPlayers()) {
      sendPacketForRideOffset(receiver, packet, newRideHeightPacket);
    }
  }
}
