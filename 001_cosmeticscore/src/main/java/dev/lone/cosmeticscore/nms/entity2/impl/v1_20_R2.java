/*
 * Keeps a server-side armor stand object and shows it to clients only through packets. It sends
 * the spawn, metadata and optional mount packets together as a single bundle. It keeps equipment
 * as prebuilt packets: `handEquipment` goes to viewers for whom `ViaVersionHelper.isNewProtocol`
 * is false and `offHandEquipment` to the rest, chosen per player by `sendEitherTo`. Coordinates
 * live in the inherited `position` and are sent through teleport packets serialized field by
 * field. Rotation is read from the stand and pushed by the broadcast methods, which remember the
 * last values sent. Head pose is one reflected DataWatcher item resent by `sendMetadataTo`.
 */
package dev.lone.cosmeticscore.nms.entity2.impl;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Position;
import dev.lone.cosmeticscore.main.ViaVersionHelper;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;
import dev.lone.cosmeticscore.nms.entity2.AbstractArmorStand;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vector3f;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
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
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_R2 extends AbstractArmorStand
{
    /**
     * Its id, rotation getters and DataWatcher feed every packet; its coordinates are copied once
     * into `position`.
     */
    private final EntityArmorStand armorStand;
    /**
     * A raw one-element list holding `poseItem`, read by `getWatcherValues` in `sendMetadataTo`.
     */
    private final ImmutableList watcherItems;
    private final DataWatcher.Item<Vector3f> poseItem;
    /**
     * Created lazily by `sendMetadataTo` and reused; only field 1 changes on each call.
     */
    private PacketContainer metadataPacket;

    /**
     * The last values sent by `broadcastRotation` and `broadcastRotationIn`, starting at 0f; if
     * `dB()` is 0f on the first call, nothing is sent.
     */
    private float lastHeadYaw;
    private float lastPitch;
    private float lastBodyYaw;
    /**
     * Sent to viewers for whom `isNewProtocol` is false; `setHelmet` and `updateHelmet` replace
     * it.
     */
    private PacketPlayOutEntityEquipment handEquipment;
    /**
     * Sent to viewers for whom `isNewProtocol` is true; only `updateHelmet` replaces it.
     */
    private PacketPlayOutEntityEquipment offHandEquipment;
    /**
     * Built once with AIR and reused by every `hideHelmetFrom` call.
     */
    private PacketPlayOutEntityEquipment clearEquipment;

    public v1_20_R2(Entity playerEntity, Location location, boolean marker)
    {
        // Packets go to the player entity's world, while the stand is built in the location's
        // world.
        this.world = playerEntity.getWorld();
        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        float yaw = location.getYaw();
        float pitch = location.getPitch();

        this.armorStand = new EntityArmorStand(nmsWorld, location.getX(), location.getY(), location.getZ());
        // Every packet below carries this id, so it must match the stand in the spawn packet.
        this.entityId = armorStand.ah();
        // Later moves overwrite `position` only, never the stand's own coordinates.
        this.position = new Position(armorStand.dj().c, armorStand.dj().d, armorStand.dj().e);

        // The same yaw goes to both `r` and `n`, as in `setYaw`, `syncYawWith` and
        // `setPositionAndRotation`.
        armorStand.r(yaw);
        armorStand.n(yaw);
        armorStand.s(pitch);

        armorStand.u(marker);

        armorStand.e(true); // set no gravity
        armorStand.j(true); // silent

        // Head pose entry, read from the DataWatcher's internal map of items
        this.poseItem = (DataWatcher.Item<Vector3f>) ((  Int2ObjectMap<DataWatcher.Item<?>>  )
                ReflectionUtils.getFieldValue(
                    ReflectionUtils.getFieldByType(DataWatcher.class,        Int2ObjectMap.class), // objects (find the first Map in DataWatcher fields)
                    armorStand.al() // the armor stand's DataWatcher
        ))
                .get(EntityArmorStand.bD.a());

        // Only the pose entry is resent by `sendMetadataTo`; other DataWatcher values go out with
        // the spawn bundle or the custom-name broadcasts.
        watcherItems = ImmutableList.of(this.poseItem);

        // AIR in the helmet slot; prebuilt so `hideHelmetFrom` allocates nothing.
        clearEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(   EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))   )));

        // Both variants start as AIR packets so they are never null, and `resendEquipment` before
        // any helmet update sends an empty slot.
        this.handEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>(   EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))   )));
        this.offHandEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(new Pair<>( EnumItemSlot.f, CraftItemStack.asNMSCopy(new ItemStack(Material.AIR))   )));
    }

    @Override
    public float getHeadYaw()
    {
        return armorStand.dB();
    }

    @Override
    public float getPitch() {
        return armorStand.dD();
    }

    @Override public void setYaw(float yaw)
    {
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    @Override
    public void syncYawWith(Entity entity)
    {
        // The cast requires a living entity, otherwise it throws ClassCastException.
        net.minecraft.world.entity.EntityLiving h = ((CraftLivingEntity) entity).getHandle();

        float yaw = h.aU;
        armorStand.r(yaw);
        armorStand.n(yaw);
    }

    /**
     * Only writes the DataWatcher item and sends nothing; `viewer` is not read, and the change
     * reaches clients on the next `sendMetadataTo`.
     */
    @Override public void setHeadPose(Player viewer, float x, float y, float z)
    {
        Vector3f armorStandPose = poseItem.b();
        if (  armorStandPose.b() != x || armorStandPose.c() != y || armorStandPose.d() != z  ) // Check if values were changed (Save useless packets sending)
        {
            poseItem.a(new Vector3f(x,y,z));
        }
    }

    @Override
    public void updateEntity(Entity entityBase)
    {
        net.minecraft.world.entity.Entity entity = null;

        if (entityBase != null) {
            entity = ((CraftEntity) entityBase).getHandle();
        }

        // The whole spawn sequence goes to the world as one bundle, with a mount packet when
        // `entityBase` is not null.
        PacketHelper.sendToWorld(world, createSpawnBundle(entity));
    }

    @Override
    public void spawnInWorld() {
        PacketHelper.sendToWorld(world,  createSpawnBundle(  (net.minecraft.world.entity.Entity) null  ) );
    }

    @Override public void destroy()
    {
        PacketHelper.broadcast( new PacketPlayOutEntityDestroy(new int[]{entityId}) );
    }

    /**
     * Sends only a mount packet, built from the vehicle handle and this stand's id, to players
     * near the vehicle, so clients must already have the stand spawned. `vehicle` must not be
     * null.
     */
    @Override
    public void spawnFor(Entity vehicle)
    {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) vehicle).getHandle();

        Packet mountPacket =  (Packet) PacketManager.sendIntPacket(nmsEntity, entityId);
        PacketHelper.sendNearby(vehicle.getLocation(), mountPacket );
    }

    @Override public void spawnForPlayer(Player viewer, Entity vehicle)
    {
        net.minecraft.world.entity.Entity nmsEntity = null;

        if (vehicle != null){
            nmsEntity = ((CraftEntity) vehicle).getHandle();
        }

        PacketHelper.sendRawPacket(viewer, createSpawnBundle(nmsEntity));
    }

    @Override public void hideFrom(Player viewer)
    {
        PacketHelper.sendRawPacket(viewer, new PacketPlayOutEntityDestroy(new int[]{entityId}) );
    }

    @Override public void showTo(Player viewer)
    {
        PacketHelper.sendRawPacket(viewer,  createSpawnBundle(  (net.minecraft.world.entity.Entity) null));
    }

    @Override
    public void setHelmet(ItemStack helmet)
    {
        // Replaces only `handEquipment` and sends it to every world player whatever their
        // protocol; `offHandEquipment` keeps whatever `updateHelmet` last stored.
        this.handEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet))
        ));

        PacketHelper.sendToWorld(world, handEquipment);
    }

    @Override
    public void resendEquipment()
    {
        // Each world player gets `handEquipment` or `offHandEquipment` depending on
        // `isNewProtocol`.
        sendEitherToAll(world,   handEquipment,   offHandEquipment);
    }

    /**
     * A one-off packet for one viewer; neither stored packet changes.
     */
    @Override public void sendHelmetTo(Player viewer, ItemStack helmet)
    {
        PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet))
        ));
        PacketHelper.sendRawPacket(viewer, packet);
    }

    @Override public void sendEquipmentTo(Player viewer)
    {
        // Nothing is sent when the list from `handEquipment.d()` is empty.
        if (handEquipment.d().size() == 0) {
            return;
        }

        sendEitherTo(viewer, handEquipment, offHandEquipment);
    }

    @Override public void hideHelmetFrom(Player viewer)
    {
        // Sends the shared AIR packet; the stored helmet packets stay as they are, so a later
        // `resendEquipment` restores them.
        PacketHelper.sendRawPacket(viewer, clearEquipment);
    }

    @Override
    public void mountFor(Player viewer, int passengerId)
    {
        // The passenger's id goes into the mount packet, with this stand as the vehicle.
        PacketHelper.sendRawPacket(viewer, PacketManager.sendIntPacket(this.armorStand, passengerId));
    }

    @Override
    public void sendMetadataTo(Player player)
    {
        // Field 0 gets the entity id once; field 1 is overwritten below with the current watcher
        // values before every send.
        if (metadataPacket == null)
        {
            metadataPacket = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            metadataPacket.getModifier().write(0, entityId);
        }

        metadataPacket.getModifier().write(1, getWatcherValues(watcherItems));
        PacketHelper.sendContainer(player, metadataPacket, false);
    }

    /**
     * Stores both variants, then sends each world player the one matching `isNewProtocol`, the
     * same choice `sendEitherTo` makes.
     */
    @Override public void updateHelmet(ItemStack helmet, ItemStack offHander)
    {
        handEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(
            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet))
        ));

        offHandEquipment = new PacketPlayOutEntityEquipment(entityId, List.of(
                new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(offHander))
        ));

        for (final Player viewer : world.getPlayers()) {
            PacketHelper.sendRawPacket(viewer,
                    ViaVersionHelper.isNewProtocol(viewer) ? offHandEquipment : handEquipment);
        }
    }

    /**
     * Builds a fresh packet for this viewer only and stores neither variant, so `resendEquipment`
     * still sends the stored items.
     */
    @Override
    public void updateHelmetFor(Player viewer, ItemStack helmet, ItemStack offHander)
    {
        if (ViaVersionHelper.isNewProtocol(viewer)) {
            PacketHelper.sendRawPacket(viewer,
                    new PacketPlayOutEntityEquipment(entityId, List.of(
                            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(offHander)) // offHand
                    )) );
        }
        else {
            PacketHelper.sendRawPacket(viewer,
                    new PacketPlayOutEntityEquipment(entityId, List.of(
                            new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(helmet))
                    )) );
        }
    }

    @Override public void setCustomNameFrom(Entity source) // This will cause the nametag to be sent
    {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) source).getHandle();

        // Put the custom name (MC format)
        armorStand.b( nmsEntity.N_() );
        armorStand.n(true); // Set to visible

        // Get the values stored in the DataWatcher
        List dataObjects = armorStand.al().b();
        // A null list means there is nothing to send, so no packet is broadcast.
        if (dataObjects == null) {
            return;
        }

        // Add them to the packet and return
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.ah(), dataObjects));
    }

    @Override public void setCustomNameVisible(boolean visible)
    {
        // Visible is requested while `cA()` is true, so nothing changes; a request to hide always
        // proceeds.
        boolean hasNametagData =  armorStand.cA(); // Has a nametag set
        boolean visibleNametagNow = hasNametagData && visible;
        if (visibleNametagNow) {
            return;
        }

        // Set the nametag visible or not
        armorStand.n(visible);

        // Get the values stored in the DataWatcher
        List dataObjects = armorStand.al().b();
        // A null list means there is nothing to send, so no packet is broadcast.
        if (dataObjects == null) {
            return;
        }

        // Add them to the packet and return
        PacketHelper.broadcast(new PacketPlayOutEntityMetadata(armorStand.ah(), dataObjects));
    }

    @Override
    public void broadcastRotation(Location vehicleLoc)
    {
        // When `dB()` is unchanged the look check is skipped too, so a change only in `co()` or
        // `dD()` is sent once `dB()` also changes.
        if (armorStand.dB() == lastHeadYaw) {
            return;
        }
        lastHeadYaw = armorStand.dB();

        PacketHelper.sendNearby(vehicleLoc, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dB())));

        // The look packet goes out only when `co()` or `dD()` differs from the values last sent.
        if (armorStand.co() == lastPitch && armorStand.dD() == lastBodyYaw) {
            return;
        }
        lastPitch = armorStand.co();
        lastBodyYaw = armorStand.dD();

        net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        PacketHelper.sendNearby(vehicleLoc, lookPacket);
    }

    /**
     * Shares the `last*` fields with `broadcastRotation`; calling both with no change in between
     * makes the second call send nothing.
     */
    @Override
    public void broadcastRotationIn(World vehicleWorld)
    {
        if (armorStand.dB() == lastHeadYaw) {
            return;
        }
        lastHeadYaw = armorStand.dB();

        PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dB()));
        PacketHelper.sendToWorld(vehicleWorld, headRotation);

        if (armorStand.co() == lastPitch && armorStand.dD() == lastBodyYaw) {
            return;
        }
        lastPitch = armorStand.co();
        lastBodyYaw = armorStand.dD();

        net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = createLookPacket();
        PacketHelper.sendToWorld(vehicleWorld, lookPacket);
    }

    /**
     * Sends both packets unconditionally and leaves the `last*` fields as they are.
     */
    @Override public void sendRotationTo(Player player)
    {
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityHeadRotation(armorStand, ReflectionUtils.toAngleByte(armorStand.dB())));
        PacketHelper.sendRawPacket(player, createLookPacket());
    }

    private net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutEntityLook createLookPacket()
    {
        // Constructor.. PacketPlayOutEntityLook(int entityId, byte yaw, byte pitch, boolean onGround)
        return new net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutEntityLook(
                armorStand.ah(),                                   // PacketPlayOutEntity.id
                ReflectionUtils.toAngleByte(armorStand.co()),    // PacketPlayOutEntity.yRot
                ReflectionUtils.toAngleByte(armorStand.dD()),    // PacketPlayOutEntity.xRot
                false                                              // PacketPlayOutEntity.onGround
        );
    }

    /**
     * Changes local state only; clients see it after a teleport method or a respawn.
     */
    @Override
    public void setPositionAndRotation(final double x, final double y, final double z, final float pitch, final float yaw)
    {
        this.position.set(x, y, z);
        this.armorStand.s(pitch);
        this.armorStand.r(yaw);
        this.armorStand.n(yaw);
    }

    @Override public void setPosition(final double x, final double y, final double z)
    {
        this.position.set(x, y, z);
    }

    /**
     * A new teleport packet is built on each call from the current `position` and rotation.
     */
    @Override public void teleportInWorld()
    {
        PacketHelper.sendToWorld(world,  createTeleportPacket());
    }

    @Override public void sendTeleportTo(Player player)
    {
        PacketHelper.sendRawPacket(player, createTeleportPacket());
    }

    /**
     * Writes the fields into a fresh buffer and lets the packet constructor read them back, so the
     * write order and types must match that read order: `c` for the id, three `a` doubles, two `k`
     * bytes, then an `a` boolean.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket()
    {
        PacketDataSerializer pds = new PacketDataSerializer(Unpooled.buffer());

        // Any added, dropped or reordered write here shifts every later field the constructor
        // reads.
        pds.c          (entityId);
        pds.a          (position.x);
        pds.a          (position.y);
        pds.a          (position.z);
        pds.k       (ReflectionUtils.toAngleByte(armorStand.co()) /* yRot */);
        pds.k       (ReflectionUtils.toAngleByte(armorStand.dD()) /* xRot */);
        pds.a      (false);

        return new PacketPlayOutEntityTeleport(pds);
    }

    @Override
    public Object getHandle() {
        return this.armorStand;
    }

    /**
     * Builds spawn then metadata, plus the mount packet from `PacketManager.sendIntPacket` when
     * `parent` is not null, and wraps them in one bundle so the client receives them together.
     */
    private ClientboundBundlePacket createSpawnBundle(net.minecraft.world.entity.Entity parent)
    {
        List<Packet<PacketListenerPlayOut>> packet = List.of(

            new PacketPlayOutSpawnEntity(
                armorStand.ah(),                 /* setEntityId*/
                armorStand.cv(),                 /* setUUID */
                position.x,          /* move */
                position.y,          /* move */
                position.z,          /* move */
                armorStand.dD(),      /* setYRot */
                armorStand.dB(),      /* setXRot */
                armorStand.ag(),      /* EntityType */
                0,                               /* Data */
                armorStand.do_(),
                armorStand.aW                                   /* Velocity */
            ),

            new PacketPlayOutEntityMetadata(entityId, this.armorStand.al().c())
        );

        if (parent != null){
            PacketPlayOutMount mount= (PacketPlayOutMount)  PacketManager.sendIntPacket(parent, entityId);
            // `List.of` returns an immutable list, so it is copied into an ArrayList before the
            // mount packet is appended.
            packet = new ArrayList<>(packet);
            packet.add(mount);
        }

        return new ClientboundBundlePacket(  packet  );
    }

    /**
     * Returns null for an empty list, otherwise each element's `e()` in order. Every element must
     * be a DataWatcher.Item, or the cast throws ClassCastException.
     */
    public List getWatcherValues(List list) {
        List animationWatchers = null;
        for (final Object w : list)
        {
            if (animationWatchers == null) {
                animationWatchers = new ArrayList<>();
            }
            animationWatchers.add(((DataWatcher.Item) w).e());
        }
        return animationWatchers;
    }

    // ------------------
    // Either
    // ------------------

    static void sendEitherTo(Player viewer, Object onOld, Object onNew)
    {
        // The second argument goes to viewers for whom `isNewProtocol` is false and the third to
        // the rest.
        PacketHelper.sendRawPacket(viewer,
                ViaVersionHelper.isNewProtocol(viewer) ? onNew : onOld);
    }

    /**
     * Applies `sendEitherTo` to each player currently in `worldTo`.
     */
    static void sendEitherToAll(World worldTo, Object onOld, Object onNew) {
        for (final Player viewer : worldTo.getPlayers()){
            sendEitherTo(viewer, onOld, onNew);
        }
    }
}
