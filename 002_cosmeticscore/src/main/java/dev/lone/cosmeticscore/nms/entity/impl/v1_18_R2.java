/*
 * Sends client-side entity packets to one player or a whole world for IEntityUtilNms: leash attach
 * and detach, passenger mounts, single-slot and full-set equipment, inventory slot updates, and a
 * smoothed body-rotation update. Packets whose constructors take a PacketDataSerializer are built
 * by writing values into a fresh Netty buffer and letting the constructor read them back, so write
 * order is part of each packet's contract. A static initializer prepares shared state once per
 * class load: two DataWatcherObject values found by reflection, and an all-air equipment list
 * reused by clearEquipment. Every mount packet built here is also added to
 * EntityUtil.mountPackets.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.entity.IEntityUtilNms;
import dev.lone.cosmeticscore.nms.packet.Packets;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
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
import net.minecraft.world.item.ItemStack;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;

public class v1_18_R2 implements IEntityUtilNms {
    /**
     * Filled by the static initializer from the field Nms.findFieldByType returns for EntitySlime;
     * stays null if that lookup fails.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;

    /**
     * Six pairs, one per slot, all referring to the same air stack; built once and handed to every
     * clearEquipment packet, so it is shared and must not be modified.
     */
    static List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> emptyEquipment;

    static {
        // Each lookup has its own try, so a failure for one mob leaves only that watcher null and
        // still lets the other lookup and the equipment list run.
        try {
            Field field = Nms.findFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A missing field is turned into an exception so it goes through the same logging path
            // as reflection errors.
            if (field == null) throw new NullPointerException();
            slimeSizeWatcher = (DataWatcherObject<?>) Nms.getFieldValue(field, null);
        } catch (Exception e) {
            ErrorLogger.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }
        try {
            Field field = Nms.findFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (field == null) throw new NullPointerException();
            phantomSizeWatcher = (DataWatcherObject<?>) Nms.getFieldValue(field, null);
        } catch (Exception e) {
            ErrorLogger.error("Error getting SIZE field of Phantom entity.");
            e.printStackTrace();
        }

        // Order: head, chest, legs, feet, main hand, off hand
        ItemStack emptyItemStack = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));
        // The slot constants follow the head-to-off-hand order given above, which matches the
        // mapping in sendEquipment: f head, e chest, d legs, c feet, a main hand, b off hand.
        emptyEquipment = new ArrayList<>();
        emptyEquipment.add(new Pair<>(EnumItemSlot.f, emptyItemStack));
        emptyEquipment.add(new Pair<>(EnumItemSlot.e, emptyItemStack));
        emptyEquipment.add(new Pair<>(EnumItemSlot.d, emptyItemStack));
        emptyEquipment.add(new Pair<>(EnumItemSlot.c, emptyItemStack));
        emptyEquipment.add(new Pair<>(EnumItemSlot.a, emptyItemStack));
        emptyEquipment.add(new Pair<>(EnumItemSlot.b, emptyItemStack));
    }

    @Override
    public void updateBodyRotation(Player player, Location lastLoc, Location to) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        double xDiff = to.getX() - lastLoc.getX();
        double zDiff = to.getZ() - lastLoc.getZ();

        // Only horizontal movement counts; the Y difference is ignored.
        final float lengthSquare = (float) (xDiff * xDiff + zDiff * zDiff);

        //        Rotation
        float toYRot = entityPlayer.aX;
        // 0.0025000002 is about 0.05 squared, so moves shorter than roughly 0.05 blocks keep the
        // current aX as the target. Example: xDiff = zDiff = 0.03 gives 0.0018, below the
        // threshold, so no new angle is computed.
        if (lengthSquare > 0.0025000002F) {
            // 57.295776 is 180/π, the radians-to-degrees factor, applied to the MathHelper.d
            // result before 90 is subtracted.
            float atan2Result = (float) MathHelper.d(zDiff, xDiff) * 57.295776F - 90.0F;
            float degreesDiff = MathHelper.e(MathHelper.g(entityPlayer.dn()) - atan2Result);
            // When the difference against dn() lands strictly between 95 and 265, the target is
            // turned 180 degrees from the movement angle; otherwise the movement angle is used as
            // is. Example: a difference of 180 picks atan2Result - 180.
            if (95.0F < degreesDiff && degreesDiff < 265.0F)
                toYRot = atan2Result - 180.0F;
            else toYRot = atan2Result;
        }
        // The target is not applied directly; smoothRotate moves aX only part of the way toward
        // it.
        smoothRotate(entityPlayer, toYRot);
    }

    @Override
    public void sendAttachToWorld(World world, int thisEntityId, int leashHolderId) {
        // The packet is built by reading this buffer back, so the two ints must be written in the
        // order its constructor reads them; swapping the writes swaps the roles of the two ids.
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(leashHolderId);
        serializer.writeInt(thisEntityId);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(serializer);
        // Same packet as sendAttachPacket, but delivered to the world through Packets.sendToWorld
        // instead of to one player.
        Packets.sendToWorld(world, new PacketPlayOutAttachEntity[]{packet});
    }

    @Override
    public void sendAttachPacket(Player player, int thisEntityId, int leashHolderId) {
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(leashHolderId);
        serializer.writeInt(thisEntityId);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(serializer);
        Packets.sendPacket(player, packet);
    }

    @Override
    public void sendDetachPacket(Player player, int thisEntityId) {
        // Built like the attach packets, but with zero written as the second int.
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(thisEntityId);
        serializer.writeInt(0);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(serializer);
        Packets.sendPacket(player, packet);
    }

    @Override
    public void sendDetachToWorld(World world, int thisEntityId) {
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(thisEntityId);
        serializer.writeInt(0);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(serializer);
        Packets.sendToWorld(world, new PacketPlayOutAttachEntity[]{packet});
    }

    /**
     * Merges mountId with the single passenger through EntityUtil.mergePassengerIds, passing
     * equipPassenger along, then writes mountId and the merged array in the order
     * PacketPlayOutMount reads them. The packet is recorded in the shared EntityUtil.mountPackets
     * and returned without being sent.
     */
    public PacketPlayOutMount buildMountPacketById(boolean equipPassenger, int mountId, int passenger) {
        final int[] allIds = EntityUtil.mergePassengerIds(mountId,
                new int[]{passenger},
                equipPassenger);
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(mountId);
        serializer.a(allIds);
        PacketPlayOutMount packet = new PacketPlayOutMount(serializer);
        EntityUtil.mountPackets.add(packet);
        return packet;
    }

    /**
     * Same as buildMountPacketById, except the mount id comes from mount.ae() and any number of
     * passengers can be given.
     */
    public PacketPlayOutMount buildMountPacketForEntity(boolean equipPassenger, Entity mount, int... passengers) {
        final int[] allIds = EntityUtil.mergePassengerIds(mount.ae(),
                passengers,
                equipPassenger);
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(mount.ae());
        serializer.a(allIds);
        PacketPlayOutMount packet = new PacketPlayOutMount(serializer);
        EntityUtil.mountPackets.add(packet);
        return packet;
    }

    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity, org.bukkit.inventory.ItemStack itemStack, org.bukkit.inventory.EquipmentSlot equipmentSlot) {
        EnumItemSlot enumItemSlot = null;
        // Maps each Bukkit slot to its EnumItemSlot constant; a value outside these six cases
        // leaves enumItemSlot null.
        switch (equipmentSlot) {
            case HAND -> enumItemSlot = EnumItemSlot.a;
            case OFF_HAND -> enumItemSlot = EnumItemSlot.b;
            case FEET -> enumItemSlot = EnumItemSlot.c;
            case LEGS -> enumItemSlot = EnumItemSlot.d;
            case CHEST -> enumItemSlot = EnumItemSlot.e;
            case HEAD -> enumItemSlot = EnumItemSlot.f;
        }
        // Only the given player receives the packet, so the item appears on the entity for that
        // client alone; the single pair is wrapped in an immutable List.of.
        Packets.sendPacket(player, new PacketPlayOutEntityEquipment(entity.getEntityId(),
                List.of(new Pair<>(enumItemSlot, CraftItemStack.asNMSCopy(itemStack))))
        );
    }

    @Override
    public void sendSetSlot(Player player, org.bukkit.inventory.ItemStack itemStack, int slotIndex) {
        // The window id comes from Packets.getContainerId for this player, and slotIndex is passed
        // through unchanged.
        Packets.sendPacket(player, new PacketPlayOutSetSlot(Packets.instance().getContainerId(player),
                0,
                slotIndex,
                CraftItemStack.asNMSCopy(itemStack)));
    }

    /**
     * Moves aX 30% of the way toward toYRot, keeps it within 75 of dn(), then pulls it back by a
     * further fifth of the offset when that offset exceeds 50. Example: an offset of 90 is clamped
     * to 75, so aX becomes dn() - 75; since 75 * 75 = 5625 > 2500, it gains 15 and ends at dn() -
     * 60.
     */
    private void smoothRotate(EntityPlayer entityPlayer, float toYRot) {
        final float clampedRotation_1 = MathHelper.g(toYRot - entityPlayer.aX); //relAmount
        entityPlayer.aX += clampedRotation_1 * .3f;                                 //speed
        float buffer = MathHelper.g(entityPlayer.dn() - entityPlayer.aX); //offset

        if (buffer < -75.0f) buffer = -75.0f;
        if (buffer >= 75.0f) buffer = 75.0f;
        entityPlayer.aX = entityPlayer.dn() - buffer;
        // A squared offset above 2500 means its magnitude is over 50.
        if (buffer * buffer > 2500.0f) entityPlayer.aX += buffer * .2f;
    }


    @Override
    public int getEntityTrackingRange(World world) {
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // Takes the smaller of this world's Spigot player and monster tracking ranges; for
        // example, 48 and 32 give 32.
        return Math.min(nmsWorld.spigotConfig.playerTrackingRange,
                nmsWorld.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void clearEquipment(Player player) {
        // The cast requires a CraftEntity whose handle is an EntityHuman.
        EntityHuman nmsPlayer = ((EntityHuman) ((CraftEntity) player).getHandle());
        nmsPlayer.j(true);

        // The packet carries only air, under the player's own entity id, and goes to that player
        // alone.
        Packets.sendPacket(player, new PacketPlayOutEntityEquipment(player.getEntityId(),
                emptyEquipment
        ));
    }

    @Override
    public void refreshEquipment(Player player) {
        EntityHuman nmsPlayer = ((EntityHuman) ((CraftEntity) player).getHandle());
        // Calls j(true) and then j(false) before the stacks are read, then sends the player's real
        // items, replacing the air that clearEquipment showed.
        nmsPlayer.j(true);
        nmsPlayer.j(false);
        Packets.sendPacket(player, createEquipmentPacket(player, nmsPlayer));
    }

    /**
     * Builds six pairs in the same head-to-off-hand order as emptyEquipment. e(3) down to e(0)
     * fill head, chest, legs and feet, and the last two come from fr().l.
     */
    private PacketPlayOutEntityEquipment createEquipmentPacket(Player player, EntityHuman nmsPlayer) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> eqPairs = new ArrayList<>();
        eqPairs.add(new Pair<>(EnumItemSlot.f, nmsPlayer.fr().e(3)));
        eqPairs.add(new Pair<>(EnumItemSlot.e, nmsPlayer.fr().e(2)));
        eqPairs.add(new Pair<>(EnumItemSlot.d, nmsPlayer.fr().e(1)));
        eqPairs.add(new Pair<>(EnumItemSlot.c, nmsPlayer.fr().e(0)));

        eqPairs.add(new Pair<>(EnumItemSlot.a, nmsPlayer.fr().l.es()));
        eqPairs.add(new Pair<>(EnumItemSlot.b, nmsPlayer.fr().l.et()));

        return new PacketPlayOutEntityEquipment(player.getEntityId(), eqPairs);
    }

    @Override
    public Object createMount(boolean addRiders, Object mount, int[] riders) {
        return buildMountPacketForEntity(addRiders, (Entity) mount, riders);
    }

    @Override
    public Object createMountById(boolean addRidersOrRemoveRiders, int mountId, int rider) {
        return buildMountPacketById(addRidersOrRemoveRiders, mountId, rider);
    }
}
