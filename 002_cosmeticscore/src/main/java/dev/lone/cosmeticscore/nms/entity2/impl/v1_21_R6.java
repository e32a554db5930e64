/*
 * Represents an armor stand to clients with packets only, on a server where the nms classes have
 * no readable names. An EntityArmorStand object holds yaw, pitch, head pose and custom name, and
 * the packets are built from its values. Setters such as setYaw, setHeadPose and setPosition only
 * change that local state; the spawn, teleport, rotation, metadata and equipment methods then send
 * it to the world, to nearby players or to one player. Shared state includes entityId, position,
 * vehicleId, excludedPlayers, the cached equipment and metadata packets, and the last broadcast
 * rotation.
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
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_21_R6 extends AbstractArmorStand {

  /**
   * Local model of the stand; no shown method adds it to nmsWorld, so clients learn of it only
   * through the packets built below.
   */
  private final EntityArmorStand armorStand;
  /**
   * Holds only poseItem, so the metadata sent by sendMetadataTo and sendMetadataAt carries only
   * that one value.
   */
  private final ImmutableList dataItems;
  private final DataWatcher.Item poseItem;
  /**
   * Created lazily and then reused by both metadata senders; its entity id is written once and its
   * value list is rewritten on each send.
   */
  private PacketContainer metadataPacket;

  // cache rotation
  private float lastHeadYaw;
  /**
   * Like lastHeadYaw, these start at 0, so if the stand's values are still 0 the first
   * broadcastRotation sends nothing.
   */
  private float lastYaw;
  private float lastPitch;

  /**
   * heldItemPacket goes to clients that ViaVersionHelper.isNewProtocol rejects and altItemPacket
   * to those it accepts; emptyEquipmentPacket is built once here and never reassigned.
   */
  private PacketPlayOutEntityEquipment
      heldItemPacket, altItemPacket, emptyEquipmentPacket;

  /**
   * The entity argument is not read; the stand takes its world, coordinates, yaw and pitch from
   * location, and marker is passed to armorStand.v.
   */
  public v1_21_R6(Entity entity, Location location, boolean marker) {
    this.world = location.getWorld();
    WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();
    float yaw = location.getYaw(), pitch = location.getPitch();
    this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
    // Every packet below is keyed by this id, so clients link the spawn, equipment, metadata and
    // rotation packets to the same stand.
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

    // Keeps the DataWatcher item for the field EntityArmorStand.o, so setHeadPose can change it in
    // place and the metadata senders can read it back.
    poseItem = armorStand.aC().b(EntityArmorStand.o);
    dataItems = ImmutableList.of(poseItem);

    // init packet caches
    emptyEquipmentPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR)))
        )
    );
    // Both packets start as air in slot f, the same as emptyEquipmentPacket, until setHelmet or
    // updateHelmet replaces them.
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
  public void syncYawWith(Entity entity) {
    // The cast requires a living entity, and the yaw is read from its field bB.
    var nmsEntity = ((CraftLivingEntity) entity).getHandle();
    float yaw = nmsEntity.bB;
    armorStand.v(yaw);
    armorStand.r(yaw);
  }

  /**
   * A new Vector3f is written only when any component differs; clients see the change only after a
   * metadata send, and player is not read.
   */
  @Override
  public void setHeadPose(Player player, float x, float y, float z) {
    Vector3f pose = (Vector3f) poseItem.b();
    if (pose.a() != x || pose.b() != y || pose.c() != z) {
      poseItem.a(new Vector3f(x, y, z));
    }
  }

  @Override
  public void updateEntity(Entity vehicle) {
    // Stored in the shared vehicleId, so later destroy, spawnFor and hideFrom use this vehicle; -1
    // means no mount packet.
    vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
    PacketHelper.sendToWorld(
        world,
        excludedPlayers,
        createSpawnBundle(false)
    );
  }

  @Override
  public void spawnInWorld() {
    updateEntity(null);
  }

  @Override
  public void destroy() {
    // Goes to the whole world except excludedPlayers, and then PacketManager drops the stand from
    // vehicleId's passengers with false.
    PacketHelper.sendToWorld(
        world,
        excludedPlayers,
        new PacketPlayOutEntityDestroy(entityId)
    );
    PacketManager.removePassenger(vehicleId, entityId, false);
  }

  @Override
  public void spawnFor(Entity entity) {
    // Builds the mount packet with mount set to false, for the stored vehicleId, and sends it to
    // players near the given entity.
    Packet<?> packet = (Packet<?>) PacketManager.getNmsHandler().sendIntPacket(false, vehicleId, entityId);

    PacketHelper.sendNearby(
        entity.getLocation(),
        excludedPlayers,
        packet
    );
  }

  @Override
  public void hideFrom(Player player) {
    // Only this player gets the destroy packet; removePassenger gets true here, unlike the false
    // used by destroy.
    PacketHelper.sendRawPacket(
        player,
        new PacketPlayOutEntityDestroy(entityId)
    );
    PacketManager.removePassenger(vehicleId, entityId, true);
  }

  @Override
  public void spawnForPlayer(Player player, Entity vehicle) {
    // Also overwrites the shared vehicleId, so a single-player spawn changes the vehicle that
    // later world-wide calls use.
    vehicleId = vehicle == null ? -1 : vehicle.getEntityId();
    PacketHelper.sendRawPacket(
        player,
        createSpawnBundle(true)
    );
  }

  @Override
  public void showTo(Player player) {
    spawnForPlayer(player, null);
  }

  @Override
  public void setHelmet(org.bukkit.inventory.ItemStack item) {
    // altItemPacket is set to the same object, so clients get the same item whatever their
    // protocol.
    heldItemPacket = new PacketPlayOutEntityEquipment(entityId,
        List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))
        )
    );
    altItemPacket = heldItemPacket;
    PacketHelper.sendToWorld(
        world,
        excludedPlayers,
        heldItemPacket
    );
  }

  @Override
  public void resendEquipment() {
    // Sends to every player in the world, each picking its packet by protocol; unlike
    // updateHelmet, excludedPlayers are not skipped.
    broadcastPacketForRideOffset(world, heldItemPacket, altItemPacket);
  }

  @Override
  public void sendHelmetTo(Player player, org.bukkit.inventory.ItemStack item) {
    PacketHelper.sendRawPacket(
        player,
        new PacketPlayOutEntityEquipment(entityId,
            List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))
            )
        )
    );
  }

  @Override
  public void sendEquipmentTo(Player player) {
    //If empty, don't send
    if (heldItemPacket.e().isEmpty()) return;
    // Sends the held or the alt packet according to the player's protocol.
    sendPacketForRideOffset(player, heldItemPacket, altItemPacket);
  }

  /**
   * @param player player that needs empty equipment sent to them
   */
  @Override
  public void hideHelmetFrom(Player player) {
    PacketHelper.sendRawPacket(
        player,
        emptyEquipmentPacket
    );
  }

  @Override
  public void mountFor(Player player, int passengerId) {
    // The stand is the vehicle here, and passengerId is added with mount set to true.
    int vehicleEntityId = armorStand.az();
    PacketHelper.sendRawPacket(
        player,
        PacketManager.getNmsHandler().sendIntPacket(true, vehicleEntityId, passengerId)
    );
  }

  @Override
  public void sendMetadataTo(Player player) {
    if (metadataPacket == null) {
      metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
      // Field 0 is the entity id, which is fixed, so it is written only when the container is
      // first created.
      metadataPacket.getModifier().write(0, entityId);
    }
    // Field 1 is rewritten on each call, so a pose changed by setHeadPose since the last send goes
    // out now.
    metadataPacket.getModifier().write(1, dataValuesToDataItems(dataItems));
    PacketHelper.sendContainer(player, metadataPacket, false);
  }

  /**
   * Same packet as sendMetadataTo but sent near location; both methods share and overwrite the one
   * metadataPacket.
   */
  public void sendMetadataAt(Location location) {
    if (metadataPacket == null) {
      metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
      metadataPacket.getModifier().write(0, entityId);
    }
    metadataPacket.getModifier().write(1, dataValuesToDataItems(dataItems));
    PacketHelper.sendContainerNearby(
        location,
        excludedPlayers,
        metadataPacket,
        false
    );
  }

  /**
   * Update equipment to print on client
   */
  @Override
  public void updateHelmet(org.bukkit.inventory.ItemStack legacyItem, org.bukkit.inventory.ItemStack newItem) {
    // legacyItem goes into heldItemPacket and newItem into altItemPacket, so
    // sendPacketForRideOffset sends newItem only to new-protocol clients.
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

    // Players already in viewers are skipped; every other player gets the packet chosen by that
    // player's ride offset.
    for (Player player : world.getPlayers()) {
      if (excludedPlayers.contains(player)) {
        continue;
      }
      sendPacketForRideOffset(player, heldItemPacket, altItemPacket);
    }
  }

  @Override
  public void updateHelmetFor(Player player, org.bukkit.inventory.ItemStack legacyArmorStandItem, org.bukkit.inventory.ItemStack newArmorStandItem) {
    // One packet built for this player, holding newArmorStandItem when
    // ViaVersionHelper.isNewProtocol accepts the player and legacyArmorStandItem otherwise; the
    // cached packets are left unchanged.
    PacketHelper.sendRawPacket(
        player,
        new PacketPlayOutEntityEquipment(entityId,
            List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(
                    ViaVersionHelper.isNewProtocol(player) ? newArmorStandItem : legacyArmorStandItem
                ))
            )
        )
    );
  }

  @Override
  public void setCustomNameFrom(Entity owner) {
    // Copies the owner's S_() value into the stand, sets p(true), and sends the changed values
    // from aC().b().
    net.minecraft.world.entity.Entity nmsArmoredEntity = ((CraftEntity) owner).getHandle();
    armorStand.b(nmsArmoredEntity.S_());
    armorStand.p(true);
    List list = armorStand.aC().b();
    // When aC().b() returns null there is nothing to send, and the local change stays on the
    // server side.
    if (list == null) return;

    PacketHelper.sendToWorld(
        world,
        excludedPlayers,
        new PacketPlayOutEntityMetadata(armorStand.az(), list)
    );
  }

  @Override
  public void setCustomNameVisible(boolean visible) {
    // When cY() already holds and visible is true, nothing is set or sent.
    if (armorStand.cY() && visible) {
      return;
    }
    armorStand.p(visible);
    List list = armorStand.aC().b();
    if (list == null) return;

    PacketHelper.sendToWorld(
        world,
        excludedPlayers,
        new PacketPlayOutEntityMetadata(armorStand.az(), list)
    );
  }

  /**
   * Broadcasts head yaw when it changed, then the look rotation when that changed too,
   * body yaw is done by setYaw
   */
  @Override
  public void broadcastRotation(Location location) {
    // The look check further down is reached only when the head yaw changed in this call; an
    // unchanged head yaw skips both packets.
    if (armorStand.dX() == lastHeadYaw) {
      return;
    }
    lastHeadYaw = armorStand.dX();
    PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dX()));

    PacketHelper.sendNearby(
        location,
        excludedPlayers,
        headRotationPacket
    );

    // Yaw and pitch are cached together, so a change in either one sends a look packet carrying
    // both.
    if (armorStand.cN() == lastYaw && armorStand.dZ() == lastPitch) {
      return;
    }
    lastYaw = armorStand.cN();
    lastPitch = armorStand.dZ();
    PacketPlayOutEntity.PacketPlayOutEntityLook rotationPacket = createLookPacket();

    PacketHelper.sendNearby(
        location,
        excludedPlayers,
        rotationPacket
    );
  }

  @Override
  public void broadcastRotationIn(World world) {
    // Same as broadcastRotation, sent to the whole world.
    if (armorStand.dX() == lastHeadYaw) {
      return;
    }
    lastHeadYaw = armorStand.dX();
    PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dX()));
    PacketHelper.sendToWorld(world, excludedPlayers, headRotationPacket);

    if (armorStand.cN() == lastYaw && armorStand.dZ() == lastPitch) {
      return;
    }
    lastYaw = armorStand.cN();
    lastPitch = armorStand.dZ();
    PacketHelper.sendToWorld(world, excludedPlayers, createLookPacket());
  }

  @Override
  public void sendRotationTo(Player player) {
    // Sent every time, with no check against the cached values and no change to them, so a later
    // broadcast may still send the same rotation.
    PacketHelper.sendRawPacket(
        player,
        new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dX()))
    );

    PacketHelper.sendRawPacket(
        player,
        createLookPacket()
    );
  }

  private PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket() {
    return new PacketPlayOutEntity.PacketPlayOutEntityLook(
        armorStand.az(),
        ReflectionUtils.toAngleByte(armorStand.cN()),
        ReflectionUtils.toAngleByte(armorStand.dZ()),
        false);
  }

  /**
   * Only local state changes, and the packets carry it only when teleport or rotation methods run;
   * note the argument order is pitch before yaw.
   */
  @Override
  public void setPositionAndRotation(double x, double y, double z, float pitch, float yaw) {
    position.set(x, y, z);
    armorStand.w(pitch);
    armorStand.v(yaw);
    armorStand.r(yaw);
  }

  @Override
  public void setPosition(double x, double y, double z) {
    // Teleport and spawn packets use position, not the armor stand's own coordinates, so the new
    // place is sent only by teleportInWorld, sendTeleportTo or a new spawn.
    position.set(x, y, z);
  }

  @Override
  public void teleportInWorld() {
    PacketHelper.sendToWorld(
        world,
        excludedPlayers,
        createTeleportPacket()
    );
  }

  @Override
  public void sendTeleportTo(Player player) {
    PacketHelper.sendRawPacket(
        player,
        createTeleportPacket()
    );
  }

  private PacketPlayOutEntityTeleport createTeleportPacket() {
    // Uses the stored position, the stand's cN() and dZ(), Vec3D.c as the second vector and an
    // empty set, with false as the last argument.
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
    // The coordinates come from position rather than from the nms entity, so a spawn matches the
    // latest setPosition.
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
    PacketPlayOutEntityMetadata metadataPacket =
        new PacketPlayOutEntityMetadata(entityId, armorStand.aC().c());

    // includeMetaPacket is passed as the mount argument of sendIntPacket; the metadata packet goes
    // into the bundle either way.
    if (vehicleId != -1) {
      PacketPlayOutMount mountPacket = (PacketPlayOutMount) PacketManager.getNmsHandler().sendIntPacket(includeMetaPacket, vehicleId, entityId);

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
   * Clients that ViaVersionHelper.isNewProtocol accepts get newRideHeightPacket, and the others
   * get packet.
   */
  static void sendPacketForRideOffset(Player receiver, Object packet, Object newRideHeightPacket) {
    PacketHelper.sendRawPacket(
        receiver,
        ViaVersionHelper.isNewProtocol(receiver) ? newRideHeightPacket : packet
    );
  }

  /**
   * Covers every player in world with no exclusion list.
   */
  static void broadcastPacketForRideOffset(World world, Object packet, Object newRideHeightPacket) {
    for (Player receiver : world.getPlayers()) {
      sendPacketForRideOffset(receiver, packet, newRideHeightPacket);
    }
  }
}
