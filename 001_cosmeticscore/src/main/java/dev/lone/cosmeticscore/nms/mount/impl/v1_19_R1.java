/*
 * Implements NmsPacketHandler by building attach, mount, equipment, slot, destroy, spawn and
 * metadata packets and passing them to PacketHelper. PacketHelper then sends them to one player, a
 * whole world, or the viewers of an entity. Attach and mount packets are made by writing ids into
 * a PacketDataSerializer, which the packet constructor reads back. The other packets use their
 * normal constructors. Mount packets share state with PacketManager: createMountPacket merges new
 * passenger ids into PacketManager.entityPassengers and records each packet in
 * PacketManager.ignoredPackets, while sendIntPacket removes the stored entry. sendMove works out a
 * target yaw from the horizontal step and hands it to setHeadYaw, which changes the aX field of
 * the server player instead of sending a packet.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.IntArrays;
import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.mount.NmsPacketHandler;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.monster.EntityPhantom;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.player.EntityHuman;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class v1_19_R1 implements NmsPacketHandler
{

    // Looks up a static DataWatcherObject field of the given entity class and reads its value.
    private static DataWatcherObject getDataWatcherObject(Class entityClass, String errorMessage)
    {
        // On failure this returns null instead of throwing, so class loading still succeeds. The
        // only trace of the failure is the logged message and the stack trace.
        try
        {
            Field field = ReflectionUtils.getFieldByType(entityClass, DataWatcherObject.class);
            // A missing field is turned into an exception so that it takes the same logging path
            // as a reflection error.
            if (field == null) throw new NullPointerException();
            // The value is read with a null target, so no entity instance is involved.
            return (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        } catch (Exception e)
        {
            Log.error(errorMessage);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both values are resolved once during static initialization, and each is null if its lookup
     * failed.
     */
    static DataWatcherObject slimeSize = getDataWatcherObject(EntitySlime.class, "Error getting SIZE field of Slime entity.");
    static DataWatcherObject phantomSize = getDataWatcherObject(EntityPhantom.class, "Error getting SIZE field of Phantom entity.");

    @Override
    public void sendMove(Player player, Location lastLocation, Location location)
    {
        // Only the X and Z change between the two locations is used; vertical movement never
        // affects the result.
        EntityPlayer craftPlayer = ((CraftPlayer) player).getHandle();
        double lastX = location.getX() - lastLocation.getX();
        double lastZ = location.getZ() - lastLocation.getZ();
        float last2 = (float) (lastX * lastX + lastZ * lastZ);
        float yaw = craftPlayer.aX;
        // 0.0025000002 is roughly 0.05 squared. The yaw is only recomputed when the horizontal
        // step is longer than about 0.05 blocks; shorter steps keep the current aX as the target.
        if (last2 > 0.0025000002F)
        {
            // 57.295776 equals 180/pi, the radians-to-degrees factor, and it scales the
            // MathHelper.d result before 90 is subtracted.
            float yaw1 = (float) MathHelper.d(lastZ, lastX) * 57.295776F - 90.0F;
            float sub = MathHelper.e(MathHelper.g(craftPlayer.dq()) - yaw1);
            // A difference strictly between 95 and 265 flips the target by 180. For example, sub =
            // 180 gives yaw1 - 180, while sub = 95 or sub = 265 keeps yaw1.
            yaw = 95.0F < sub && sub < 265.0F ? yaw1 - 180.0F : yaw1;
        }
        // Nothing is sent here; the computed yaw only changes the server-side player object,
        // through setHeadYaw.
        setHeadYaw(craftPlayer, yaw);
    }

    @Override
    public void sendAttachToWorld(World world, int entity, int vehicle)
    {
        // The attach packet is built by reading this buffer back, so the write order decides each
        // id's role: the vehicle argument is written first and the entity argument second.
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.writeInt(vehicle);
        packetDataSerializer.writeInt(entity);
        PacketHelper.sendToWorld(world, new PacketPlayOutAttachEntity[]{new PacketPlayOutAttachEntity(packetDataSerializer)});
    }

    @Override
    public void sendAttach(Player player, int entity, int vehicle)
    {
        // This uses the same byte layout as sendAttachToWorld, but the packet goes only to the
        // given player.
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.writeInt(vehicle);
        packetDataSerializer.writeInt(entity);
        PacketHelper.sendRawPacket(player, new PacketPlayOutAttachEntity(packetDataSerializer));
    }

    @Override
    public void clearEffectFor(Player player, int mountID)
    {
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.writeInt(mountID);
        // Writing 0 as the second int pairs mountID with id 0 instead of a real entity, in the
        // same field order as the attach methods.
        packetDataSerializer.writeInt(0);
        PacketHelper.sendRawPacket(player, new PacketPlayOutAttachEntity(packetDataSerializer));
    }

    @Override
    public void clearEffectInWorld(World world, int mountID)
    {
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.writeInt(mountID);
        packetDataSerializer.writeInt(0);
        PacketHelper.sendToWorld(world, new PacketPlayOutAttachEntity[]{new PacketPlayOutAttachEntity(packetDataSerializer)});
    }

    @Override
    public PacketPlayOutMount sendIntPacket(int vehicle, int passenger)
    {
        // The passenger array holds only the single given id, whatever passengers are currently
        // stored for this vehicle.
        int[] passengers = {passenger};

        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(vehicle);
        serializer.a(passengers);

        // Removing the stored list means the next createMountPacket call for this vehicle starts
        // from its own arguments alone. This packet is not recorded in ignoredPackets.
        PacketManager.entityPassengers.remove(vehicle);

        return new PacketPlayOutMount(serializer);
    }

    public PacketPlayOutMount createMountPacket(Entity entity, int... passenger)
    {
        // Stored passengers are concatenated with the new ones and then passed through
        // IntArrays.distinct. If nothing is stored yet, ArrayUtils.addAll gets a null first array
        // and returns a copy of the new ids. For example, stored {5, 7} plus new {9} concatenates
        // to {5, 7, 9}.
        int[] entityPassengers = IntArrays.distinct(ArrayUtils.addAll(PacketManager.entityPassengers.get(entity.ae()), passenger));

        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(entity.ae());
        serializer.a(entityPassengers);
        PacketPlayOutMount p = new PacketPlayOutMount(serializer);
        // This exact packet object is recorded in PacketManager.ignoredPackets before it is
        // returned.
        PacketManager.ignoredPackets.add(p);

        // The merged array replaces the stored one, so repeated calls keep adding passengers for
        // this entity until sendIntPacket removes the entry.
        PacketManager.entityPassengers.put(entity.ae(), entityPassengers);
        return p;
    }

    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity mount, org.bukkit.inventory.ItemStack nms, EquipmentSlot slot)
    {
        EnumItemSlot nmsSlot = null;
        // Any EquipmentSlot constant not covered by the switch leaves nmsSlot null, and that null
        // goes into the packet's pair unchanged.
        switch (slot)
        {
            case HAND -> nmsSlot = EnumItemSlot.a;
            case OFF_HAND -> nmsSlot = EnumItemSlot.b;
            case FEET -> nmsSlot = EnumItemSlot.c;
            case LEGS -> nmsSlot = EnumItemSlot.d;
            case CHEST -> nmsSlot = EnumItemSlot.e;
            case HEAD -> nmsSlot = EnumItemSlot.f;
        }

        // The packet names the mount's entity id, not the receiving player's, holds an NMS copy of
        // the item, and is sent only to player.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(mount.getEntityId(),
                List.of(new Pair<>(nmsSlot, CraftItemStack.asNMSCopy(nms)))
        ));
    }

    @Override
    public void sendItemSlot(Player player, org.bukkit.inventory.ItemStack item, int slot)
    {
        // The window id is looked up from PacketHelper's handler on every call, and the Bukkit
        // item is converted with asNMSCopy.
        PacketHelper.sendRawPacket(player, new PacketPlayOutSetSlot(
                PacketHelper.getHandler().getContainerId(player),
                0, // state id
                slot,
                CraftItemStack.asNMSCopy(item)
        ));
    }

    /**
     * Built once in the static block below and reused by every resetPlayer call.
     */
    static net.minecraft.world.item.ItemStack airItemStack;
    static List equipmentList;

    static
    {
        airItemStack = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));
        equipmentList = new ArrayList();
        // All six pairs share the single air stack, in the order f, e, d, c, a, b, which is the
        // same slot order createEquipmentPacket uses.
        equipmentList.add(new Pair(EnumItemSlot.f, airItemStack));
        equipmentList.add(new Pair(EnumItemSlot.e, airItemStack));
        equipmentList.add(new Pair(EnumItemSlot.d, airItemStack));
        equipmentList.add(new Pair(EnumItemSlot.c, airItemStack));
        equipmentList.add(new Pair(EnumItemSlot.a, airItemStack));
        equipmentList.add(new Pair(EnumItemSlot.b, airItemStack));
    }

    private void setHeadYaw(EntityPlayer nms, float yaw)
    {
        // MathHelper.g is applied to the difference, and 30 percent of it is added, so aX only
        // moves part of the way toward yaw on each call.
        float yaw1 = MathHelper.g(yaw - nms.aX);
        nms.aX += yaw1 * 0.3F;
        yaw1 = MathHelper.g(nms.dq() - nms.aX);
        // The offset between dq() and aX is clamped to the range [-75, 75]; for example, an offset
        // of 80 becomes 75.
        if (yaw1 < -75.0F)
            yaw1 = -75.0F;
        if (yaw1 >= 75.0F)
            yaw1 = 75.0F;
        // Rebuilding aX from dq() and the clamped offset leaves them at most 75 apart at this
        // point.
        nms.aX = nms.dq() - yaw1;
        // 2500 is 50 squared, so offsets beyond 50 in either direction add back 20 percent of the
        // offset. With offset 75, aX ends at dq() - 75 + 15 = dq() - 60.
        if (yaw1 * yaw1 > 2500.0F)
            nms.aX += yaw1 * 0.2F;
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity mount, boolean pump)
    {
        // The destroy packet names the mount's own id. The mount's server entity and pump are
        // passed to PacketHelper.sendPacketTo, which decides the recipients.
        PacketHelper.sendPacketTo(((CraftEntity) mount).getHandle(), new PacketPlayOutEntityDestroy(new int[]{mount.getEntityId()}), pump);
    }

    @Override
    public void setFlag(Player player, boolean flag)
    {
        EntityHuman nms = (EntityHuman) ((CraftEntity) player).getHandle();
        // The spawn, metadata and equipment packets are sent in that order, so the client has the
        // entity before the packets that refer to its id. flag is passed unchanged to each of the
        // three sends.
        PacketPlayOutNamedEntitySpawn spawnPacket = new PacketPlayOutNamedEntitySpawn(nms);
        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(nms.ae(), ((CraftEntity) player).getHandle().ai(), true);
        PacketHelper.sendPacketTo(nms, spawnPacket, flag);
        PacketHelper.sendPacketTo(nms, metaPacket, flag);
        PacketHelper.sendPacketTo(nms, createEquipmentPacket(player, nms), flag);
    }

    @Override
    public int getTrackingRange(World world)
    {
        WorldServer w = ((CraftWorld) world).getHandle();
        // Returns the smaller of the two Spigot per-world ranges; for example, player 48 and
        // monster 64 give 48.
        return Math.min(w.spigotConfig.playerTrackingRange, w.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity) entity).getHandle().j(true);
    }

    @Override
    public void resetPlayer(Player player)
    {
        ((EntityHuman) ((CraftEntity) player).getHandle()).j(true);
        // After j(true), the shared all-air list is sent for the player's own id, to that player
        // alone.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentList));
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity) entity).getHandle().j(false);
    }

    @Override
    public void refreshPlayer(Player player)
    {
        EntityHuman nms = (EntityHuman) ((CraftEntity) player).getHandle();
        // j is called with true and then false on the same object before the current equipment is
        // rebuilt and sent back to the player alone.
        nms.j(true);
        nms.j(false);

        PacketHelper.sendRawPacket(player, createEquipmentPacket(player, nms));
    }

    private PacketPlayOutEntityEquipment createEquipmentPacket(Player player, EntityHuman nms)
    {
        List list = new ArrayList();
        // fA().e(3) down to e(0) fill slots f, e, d and c, and l.ez() and l.eA() fill a and b.
        // This order matches equipmentList, so both equipment packets list their slots the same
        // way.
        list.add(new Pair<>(EnumItemSlot.f, nms.fA().e(3)));
        list.add(new Pair<>(EnumItemSlot.e, nms.fA().e(2)));
        list.add(new Pair<>(EnumItemSlot.d, nms.fA().e(1)));
        list.add(new Pair<>(EnumItemSlot.c, nms.fA().e(0)));
        list.add(new Pair<>(EnumItemSlot.a, nms.fA().l.ez()));
        list.add(new Pair<>(EnumItemSlot.b, nms.fA().l.eA()));

        return new PacketPlayOutEntityEquipment(player.getEntityId(), list);
    }

    // Untyped entry point for callers that do not reference NMS classes.
    @Override
    public Object createMountPacket(Object entity, int[] passenger)
    {
        // The cast throws ClassCastException unless entity is a net.minecraft Entity; passenger is
        // forwarded as the varargs array.
        return createMountPacket((Entity) entity, passenger);
    }
}
