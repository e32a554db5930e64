/*
 * Implements IEntityUtilNms for the CraftBukkit v1_20_R2 internals, building attach, detach,
 * mount, equipment, set-slot and player-info packets and sending them through Packets to one
 * player or a world. On class load it looks up a DataWatcherObject field on EntitySlime and on
 * EntityPhantom by reflection. Each lookup keeps its value in a static field, and a failed lookup
 * is logged and its field left null. faceMovement computes a movement-based target for the aU
 * field and smoothBodyYaw blends aU toward it. A shared air stack and a six-pair empty equipment
 * list serve sendEmptyEquipment, and every mount packet built is added to EntityUtil.mountPackets.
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
import net.minecraft.util.MathHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.monster.EntityPhantom;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_20_R2 implements IEntityUtilNms {

    /**
     * Stays null if the matching lookup in the static block below fails.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;

    static {
        // Static initializers run in textual order, so both lookups happen before airItem is
        // built. Because every failure is caught here, class loading still reaches it.
        try
        {
            Field f = Nms.findFieldByType(EntitySlime.class, DataWatcherObject.class);

            if (f == null)
            {
                // A missing field is turned into an exception so it takes the same log-and-trace
                // path as a reflection error.
                throw new NullPointerException();
            }

            // Reads the found field with null passed as the instance.
            slimeSizeWatcher = ((DataWatcherObject) Nms.getFieldValue(f, null));
        }
        catch (Exception e)
        {
            ErrorLogger.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }

        try
        {
            // Same lookup as for EntitySlime, applied to EntityPhantom and kept independent, so
            // one failing does not skip the other.
            Field f = Nms.findFieldByType(EntityPhantom.class, DataWatcherObject.class);

            if (f == null)
            {
                throw new NullPointerException();
            }

            phantomSizeWatcher = ((DataWatcherObject) Nms.getFieldValue(f, null));
        }
        catch (Exception e)
        {
            ErrorLogger.error("Error getting SIZE field of Phantom entity.");
            e.printStackTrace();
        }
    }

    static net.minecraft.world.item.ItemStack airItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));

    /**
     * A shared list of six pairs, each holding the one air stack; sendEmptyEquipment passes it
     * unchanged to every packet.
     */
    static List emptyEquipmentList = new ArrayList();

    static {
        // The slot constants are the ones sendEquipment maps HEAD, CHEST, LEGS, FEET, HAND and
        // OFF_HAND to.
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.f, airItem));
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair<>(EnumItemSlot.e, airItem));
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair<>(EnumItemSlot.d, airItem));
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair<>(EnumItemSlot.c, airItem));
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair<>(EnumItemSlot.a, airItem));
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair<>(EnumItemSlot.b, airItem));
    }

    @Override
    public void faceMovement(Player player, Location prev, Location now)
    {
        EntityPlayer nms = ((CraftPlayer) player).getHandle();

        double xDiff = now.getX() - prev.getX();
        double zDiff = now.getZ() - prev.getZ();
        // Squared horizontal step against roughly 0.05 squared. A 0.06 move on z alone (0.0036)
        // sets a new target, while smaller moves keep aU as the target.
        float currentDistance = (float) (xDiff * xDiff + zDiff * zDiff);
        float yaw = nms.aU;
        if (currentDistance > 0.0025000002F) {
            // Angle from MathHelper.d(zDiff, xDiff) times 57.295776, minus 90.
            float targetYaw = (float) MathHelper.d(zDiff, xDiff) * 57.295776F - 90.0F;
            float yawBodyDiff = MathHelper.g(nms.dB());
            float diff = MathHelper.e(yawBodyDiff - targetYaw);
            // A wrapped difference strictly between 95 and 265 reverses the target by 180. At
            // exactly 95 or 265 it is kept.
            if (95.0F < diff && diff < 265.0F) {
                yaw = targetYaw - 180.0F;
            } else {
                yaw = targetYaw;
            }
        }

        smoothBodyYaw(nms, yaw);
    }

    @Override
    public void sendAttachToWorld(World world, int vehicleId, int entityId)
    {
        // Writes use p in the order entity id, then vehicle id. The constructor decodes this
        // buffer, so the order fixes which id plays which role.
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.p(entityId);
        data.p(vehicleId);

        // Goes to the whole world via Packets.sendToWorld; sendAttach sends the same bytes to one
        // player.
        Packets.sendToWorld(world, new PacketPlayOutAttachEntity(data));
    }

    @Override
    public void sendAttach(Player player, int vehicleId, int entityId)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.p(entityId);
        data.p(vehicleId);

        Packets.send(player, new PacketPlayOutAttachEntity(data));
    }

    @Override
    public void sendDetach(Player player, int entityId)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.p(entityId);
        // 0 takes the vehicle id's place, giving the detach variant.
        data.p(0);

        Packets.send(player, new PacketPlayOutAttachEntity(data));
    }


    @Override
    public void sendDetachToWorld(World world, int entityId)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.p(entityId);
        data.p(0);

        Packets.sendToWorld(world, new PacketPlayOutAttachEntity(data));
    }

    /**
     * The passenger array is the result of EntityUtil.mergePassengers for vehicleId, the single
     * passengerId and isMount.
     */
    public PacketPlayOutMount createMountPacket2(boolean isMount, int vehicleId, int passengerId)
    {
        int[] passengers = EntityUtil.mergePassengers(vehicleId, new int[]{passengerId}, isMount);

        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.c(vehicleId);
        data.a(passengers);
        PacketPlayOutMount packet = new PacketPlayOutMount(data);

        // Every built packet is also appended to the shared EntityUtil.mountPackets collection.
        EntityUtil.mountPackets.add(packet);
        return packet;
    }

    /**
     * The vehicle id is read once per use with ah(), for both the merge and the packet header.
     */
    public PacketPlayOutMount createMountPacket(boolean isMount, Entity vehicle, int... passengers)
    {
        int[] passengerIds = EntityUtil.mergePassengers(vehicle.ah(), passengers, isMount);

        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.c(vehicle.ah());
        data.a(passengerIds);
        PacketPlayOutMount packet = new PacketPlayOutMount(data);

        EntityUtil.mountPackets.add(packet);

        return packet;
    }

    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity, ItemStack item, org.bukkit.inventory.EquipmentSlot bukkitSlot)
    {
        // Remains null for an EquipmentSlot constant with no case below, and that null then goes
        // into the packet. A null bukkitSlot fails at the switch with NullPointerException.
        EnumItemSlot slot = null;

        switch (bukkitSlot)
        {
            case HAND -> slot = EnumItemSlot.a;
            case OFF_HAND -> slot = EnumItemSlot.b;
            case FEET -> slot = EnumItemSlot.c;
            case LEGS -> slot = EnumItemSlot.d;
            case CHEST -> slot = EnumItemSlot.e;
            case HEAD -> slot = EnumItemSlot.f;
        }

        // The item is converted with asNMSCopy and sent, as the only pair, to the viewing player
        // alone.
        Packets.send(player, new PacketPlayOutEntityEquipment(entity.getEntityId(), List.of(
                new Pair<>(slot, CraftItemStack.asNMSCopy(item))
        )));
    }

    @Override
    public void sendSetSlot(Player player, ItemStack item, int inventorySlot)
    {
        // The container id comes from Packets.handler(); the second argument is fixed at 0.
        Packets.send(player, new PacketPlayOutSetSlot(Packets.handler().getContainerId(player), 0, inventorySlot, CraftItemStack.asNMSCopy(item)));
    }

    /**
     * Steps aU 30% of the wrapped gap toward yaw, then pins aU within 75 of dB(). Gaps beyond 50
     * get a further 20% pull back toward dB(), so a gap of 60 ends at dB() - 48.
     */
    private void smoothBodyYaw(EntityPlayer entity, float yaw)
    {
        float wrapped_yaw = MathHelper.g(yaw - entity.aU);
        entity.aU += wrapped_yaw * 0.3f;

        float wrapped_headmove = MathHelper.g(entity.dB() - entity.aU);

        if(wrapped_headmove < -75.0f) {
            wrapped_headmove = -75.0f;
        }

        if(wrapped_headmove >= 75.0f) {
            wrapped_headmove = 75.0f;
        }

        // Overwrites the 30% step; that step only acts through the gap computed from it.
        entity.aU = entity.dB() - wrapped_headmove;
        if(wrapped_headmove * wrapped_headmove > 2500.0f)
        {
            entity.aU += wrapped_headmove * 0.2f;
        }
    }

    @Override
    public int getTrackingRange(World world)
    {
        // Returns the lower of the world's Spigot player and monster tracking ranges; for example,
        // 64 and 48 give 48.
        return Math.min(
                ((CraftWorld) world).getHandle().spigotConfig.playerTrackingRange,
                ((CraftWorld) world).getHandle().spigotConfig.monsterTrackingRange);
    }

    @Override
    public void sendEmptyEquipment(Player player)
    {
        EntityHuman entityHuman = ((EntityHuman)((CraftEntity)player).getHandle());

        // Only j(true) is called here; refreshEquipment pairs it with j(false).
        entityHuman.j(true);

        // The shared air list is sent unchanged under the player's own entity id.
        Packets.send(player, new PacketPlayOutEntityEquipment(player.getEntityId(), emptyEquipmentList));
    }

    @Override
    public void refreshEquipment(Player player)
    {
        EntityHuman entityHuman = ((EntityHuman)((CraftEntity)player).getHandle());

        // The order true then false runs before the current items are read into the packet.
        entityHuman.j(true);
        entityHuman.j(false);

        Packets.send(player, createEquipmentPacket(player, entityHuman));
    }

    @Override
    public void sendPlayerInfoUpdate(Player player, Player recipient)
    {
        // Describes player's handle, but the packet is sent only to recipient.
        Packets.send(recipient, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer) player).getHandle(), true));
    }

    /**
     * Same slot order as emptyEquipmentList, with items taken from fR().e(3) to e(0) and from
     * m_2.eS() and m_2.eT().
     */
    private PacketPlayOutEntityEquipment createEquipmentPacket(Player player, EntityHuman entityHuman) {
        List list = new ArrayList();

        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.f, entityHuman.fR().e(3)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.e, entityHuman.fR().e(2)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.d, entityHuman.fR().e(1)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.c, entityHuman.fR().e(0)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.a, entityHuman.fR().m_2.eS()));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.b, entityHuman.fR().m_2.eT()));
        return new PacketPlayOutEntityEquipment(player.getEntityId(), list);
    }

    @Override
    public Object createMountPacket(boolean isMount, Object vehicle, int[] passengers) {
        // Casts to the server Entity type, so a non-Entity vehicle throws ClassCastException.
        return createMountPacket(isMount, (Entity) vehicle, passengers);
    }

    @Override
    public Object createMountPacket(boolean isMount, int vehicleId, int passengerId) {
        // Routes through createMountPacket2, so this overload's packet is also recorded in
        // EntityUtil.mountPackets.
        return createMountPacket2(isMount, vehicleId, passengerId);
    }
}
