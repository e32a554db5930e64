/*
 * Implements the entity helper interface against the server's internal classes. It builds attach,
 * mount, equipment, slot and player-info packets and hands them to Packets for one player or a
 * whole world. The static initializer runs once per class load: it resolves two data watcher keys
 * by reflection and prepares an all-empty equipment list, which clearEquipment then reuses. Mount
 * packets take their passenger arrays from EntityUtil.updatePassengers and are also recorded in
 * EntityUtil.mountPackets. setPlayerYaw derives a target angle from the horizontal move and passes
 * it to rotateBodyTowards for easing and clamping.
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
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_20_4 implements IEntityUtilNms
{

    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;
    static net.minecraft.world.item.ItemStack emptyItem;
    static List emptyEquipment;

    static
    {
        // Each lookup has its own try block, so a failure on the slime class still lets the
        // phantom lookup run. On failure the watcher field stays null.
        try
        {
            Field field = Nms.findFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A missing field is turned into an exception so it is logged the same way as a
            // reflection failure.
            if (field == null) throw new NullPointerException();
            slimeSizeWatcher = (DataWatcherObject) Nms.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            ErrorLogger.error("Error getting SIZE field of Slime entity.", e);

        }

        try
        {
            Field field = Nms.findFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (field == null) throw new NullPointerException();
            phantomSizeWatcher = (DataWatcherObject) Nms.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            ErrorLogger.error("Error getting SIZE field of Phantom entity.", e);

        }

        emptyItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
        // The list is built once and shared by every clearEquipment call. All six pairs point at
        // the same emptyItem instance.
        emptyEquipment = new ArrayList();
        // The slot constants follow the mapping in sendEquipment: head, chest, legs, feet, main
        // hand, then off hand.
        emptyEquipment.add(new Pair(EnumItemSlot.f, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.e, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.d, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.c, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.a, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.b, emptyItem));
    }

    @Override
    public void setPlayerYaw(Player player, Location fromLoc, Location toLoc)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        double toX = toLoc.getX();
        double toZ = toLoc.getZ();
        double fromX = fromLoc.getX();
        double fromZ = fromLoc.getZ();
        double distX = toX - fromX;
        double distZ = toZ - fromZ;
        // This is the squared horizontal distance, so the threshold below equals 0.05 squared. For
        // example, a move from (0,0) to (0.03,0.03) gives 0.0018. That is under the threshold, so
        // newYaw keeps the current aU value.
        float distXZ = (float) (distX * distX + distZ * distZ);
        float newYaw = nmsPlayer.aU;
        if (distXZ > 0.0025000002F)
        {
            newYaw = (float) MathHelper.d(distZ, distX) * 57.295776F - 90.0F;
            float distRot = MathHelper.e(MathHelper.g(nmsPlayer.dC()) - newYaw);
            // When the offset falls between 95 and 265, the target is turned around by 180. For
            // example, a distRot of 180 lowers newYaw by 180.
            if (95.0F < distRot && distRot < 265.0F)
            {
                newYaw -= 180.0F;
            }
        }
        rotateBodyTowards(nmsPlayer, newYaw);
    }

    @Override
    public void attachEntityInWorld(World world, int passengerId, int vehicleId)
    {
        // The packet constructor reads the ints back in the order they are written, so the write
        // order decides which id fills which field.
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        buff.p(vehicleId);
        buff.p(passengerId);
        Packets.sendToWorld(world, new PacketPlayOutAttachEntity[]{new PacketPlayOutAttachEntity(buff)});
    }

    @Override
    public void attachEntityForPlayer(Player player, int passengerId, int vehicleId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        buff.p(vehicleId);
        buff.p(passengerId);

        Packets.send(player, new PacketPlayOutAttachEntity(buff));
    }

    @Override
    public void detachEntity(Player player, int passengerId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        buff.p(passengerId);
        // Writing 0 as the second int is what separates a detach from an attach.
        buff.p(0);
        Packets.send(player, new PacketPlayOutAttachEntity(buff));
    }

    @Override
    public void detachEntityInWorld(World world, int passengerId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        buff.p(passengerId);
        buff.p(0);
        Packets.sendToWorld(world, new PacketPlayOutAttachEntity[]{new PacketPlayOutAttachEntity(buff)});
    }

    @Override
    public Object createEntityMountPacketObject(boolean mount, Object vehicleObj, int[] passengerIds)
    {
        return createEntityMountPacket(mount, (Entity) vehicleObj, passengerIds);
    }

    @Override
    public Object createMountPacket(boolean mount, int vehicleId, int passengerId)
    {
        return createIdMountPacket(mount, vehicleId, passengerId);
    }

    /**
     * The passenger array comes from EntityUtil.updatePassengers for this vehicle, with the mount
     * flag passed through. The packet is also added to EntityUtil.mountPackets before it is
     * returned.
     */
    public PacketPlayOutMount createIdMountPacket(boolean mount, int vehicleId, int passengerId)
    {
        int[] passengers = EntityUtil.updatePassengers(vehicleId, new int[]{passengerId}, mount);
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.c(vehicleId);
        buf.a(passengers);
        PacketPlayOutMount packet = new PacketPlayOutMount(buf);
        EntityUtil.mountPackets.add(packet);
        return packet;
    }


    /**
     * Works like createIdMountPacket but takes the id from vehicle.aj(). The varargs let it accept
     * the int array from createEntityMountPacketObject.
     */
    public PacketPlayOutMount createEntityMountPacket(boolean mount, Entity vehicle, int... passengerIds)
    {
        int[] passengers = EntityUtil.updatePassengers(vehicle.aj(), passengerIds, mount);
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.c(vehicle.aj());
        buf.a(passengers);
        PacketPlayOutMount packet = new PacketPlayOutMount(buf);
        EntityUtil.mountPackets.add(packet);
        return packet;
    }

    @Override
    public void sendEquipment(Player viewer, org.bukkit.entity.Entity which, ItemStack its, EquipmentSlot slot)
    {

        EnumItemSlot itemSlot = null;
        switch (slot)
        {
            case HAND -> itemSlot = EnumItemSlot.a;
            case OFF_HAND -> itemSlot = EnumItemSlot.b;
            case FEET -> itemSlot = EnumItemSlot.c;
            case LEGS -> itemSlot = EnumItemSlot.d;
            case CHEST -> itemSlot = EnumItemSlot.e;
            case HEAD -> itemSlot = EnumItemSlot.f;
        }
        // Only the viewer receives the packet, so the entity's real equipment on the server is
        // left unchanged.
        Packets.send(viewer,
                new PacketPlayOutEntityEquipment(which.getEntityId(), List.of(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(
                        itemSlot, CraftItemStack.asNMSCopy(its)))));
    }

    @Override
    public void sendSetSlot(Player viewer, ItemStack its, int slot)
    {
        // The container id comes from the packet handler for this viewer, and the second argument
        // is fixed at 0.
        Packets.send(viewer, new PacketPlayOutSetSlot(Packets.getHandler().getContainerId(viewer), 0, slot, CraftItemStack.asNMSCopy(its)));
    }

    // Eases the body yaw towards newYaw and keeps its offset from dC() within 75 degrees
    private void rotateBodyTowards(EntityPlayer e, float newYaw)
    {
        float distRot = MathHelper.g(newYaw - e.aU);

        // After moving 30 percent of the way toward newYaw, the offset f1 is clamped to the range
        // -75 to 75. If its magnitude is above 50, aU is pushed back by a fifth of f1. For
        // example, with f1 = 75, aU becomes dC() - 75 + 15, which is dC() - 60.
        e.aU += distRot * 0.3f;
        float f1 = MathHelper.g(e.dC() - e.aU);
        f1 = f1 < -75.0F ? -75.0F : f1;
        f1 = f1 >= 75.0F ? 75.0F : f1;
        e.aU = e.dC() - f1;
        if (f1 * f1 > 2500.0F)
        {
            e.aU += f1 * 0.2F;
        }
    }

    @Override
    public int getTrackingRange(World world)
    {
        // Returns the smaller of the two configured ranges. For example, a player range of 48 and
        // a monster range of 32 give 32.
        WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        return Math.min(nmsWorld.spigotConfig.playerTrackingRange, nmsWorld.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void clearEquipment(Player nmsPlayer)
    {
        // The parameter is cast to CraftEntity to reach the handle, so any non-craft
        // implementation would fail the cast.
        EntityHuman e = (EntityHuman) ((CraftEntity) nmsPlayer).getHandle();
        e.j(true);

        // The packet goes to the player themselves and carries the player's own entity id, so only
        // their client sees every slot emptied.
        Packets.send(nmsPlayer, new PacketPlayOutEntityEquipment(nmsPlayer.getEntityId(), emptyEquipment));
    }

    @Override
    public void refreshEquipment(Player nmsPlayer)
    {
        EntityHuman e = (EntityHuman) ((CraftEntity) nmsPlayer).getHandle();
        // Calls j(true) and then j(false) before the current slot contents are read into the
        // packet.
        e.j(true);
        e.j(false);
        Packets.send(nmsPlayer, buildEquipmentPacket(nmsPlayer, e));
    }

    @Override
    public void sendPlayerInfoTo(Player target, Player viewer)
    {
        Packets.send(viewer, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer) target).getHandle(), true));
    }

    /**
     * Pairs fS().e(3) down to e(0) with the four armour slot constants, and m.eT() and m.eU() with
     * the two hand slots. The order matches emptyEquipment, so a refresh covers exactly the slots
     * that clearEquipment emptied.
     */
    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player nmsPlayer, EntityHuman e)
    {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = new ArrayList<>();
        equipmentList.add(new Pair<>(EnumItemSlot.f, e.fS().e(3)));
        equipmentList.add(new Pair<>(EnumItemSlot.e, e.fS().e(2)));
        equipmentList.add(new Pair<>(EnumItemSlot.d, e.fS().e(1)));
        equipmentList.add(new Pair<>(EnumItemSlot.c, e.fS().e(0)));
        equipmentList.add(new Pair<>(EnumItemSlot.a, e.fS().m.eT()));
        equipmentList.add(new Pair<>(EnumItemSlot.b, e.fS().m.eU()));
        return new PacketPlayOutEntityEquipment(nmsPlayer.getEntityId(), equipmentList);

    }
}
