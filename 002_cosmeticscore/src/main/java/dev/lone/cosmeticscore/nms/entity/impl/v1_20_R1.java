/*
 * Implements IEntityUtilNms against the CraftBukkit v1_20_R1 internals. Bukkit players, worlds and
 * items are cast or converted to their server-side forms and used to build client-bound packets,
 * which Packets delivers to one player or to a whole world. The packets cover attach and detach,
 * mount, equipment, set-slot and player info. faceMovement turns a horizontal step into a target
 * for the player's aV field and hands it to smoothBodyYaw, which blends aV toward it. Static state
 * is one air stack plus a six-pair empty equipment list reused by every sendEmptyEquipment call,
 * and each mount packet built here is also recorded in EntityUtil.mountPackets.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.entity.IEntityUtilNms;
import dev.lone.cosmeticscore.nms.packet.Packets;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_20_R1 implements IEntityUtilNms {

    /**
     * Air is converted once to a server-side stack, and that one instance is shared by all six
     * pairs in emptyEquipmentList.
     */
    static net.minecraft.world.item.ItemStack airItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));

    /**
     * Raw list filled once by the static block below and passed unchanged to every
     * sendEmptyEquipment packet, so editing its entries changes what each of those calls sends.
     */
    static List emptyEquipmentList = new ArrayList();

    static {
        // Covers the six slot constants that sendEquipment maps HEAD, CHEST, LEGS, FEET, HAND and
        // OFF_HAND to, in that order, each paired with the same air stack.
        emptyEquipmentList.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.f, airItem));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.e, airItem));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.d, airItem));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.c, airItem));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.a, airItem));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.b, airItem));
    }

    /**
     * Only the x and z deltas between prev and now are used; the vertical change never affects the
     * chosen target.
     */
    @Override
    public void faceMovement(Player player, Location prev, Location now)
    {
        EntityPlayer nms = ((CraftPlayer) player).getHandle();

        double xDiff = now.getX() - prev.getX();
        double zDiff = now.getZ() - prev.getZ();
        // Squared horizontal length, compared without a square root. The threshold is just over
        // 0.05 squared, so a step of 0.06 on x alone (0.0036) picks a new target, while 0.04
        // (0.0016) keeps the current aV value as the target.
        float currentDistance = (float) (xDiff * xDiff + zDiff * zDiff);
        float yaw = nms.aV;
        if (currentDistance > 0.0025000002F) {
            // Angle from MathHelper.d of the z and x deltas, scaled by 57.295776 and shifted by
            // -90.
            float targetYaw = (float) MathHelper.d(zDiff, xDiff) * 57.295776F - 90.0F;
            float yawBodyDiff = MathHelper.g(nms.dy());
            float diff = MathHelper.e(yawBodyDiff - targetYaw);
            // A wrapped difference strictly between 95 and 265 turns the target by 180. A diff of
            // 180 gives targetYaw - 180, while exactly 95 or 265 keep targetYaw.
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
        // The entity id is written before the vehicle id, and the packet constructor decodes from
        // this buffer, so swapping the two writes swaps their roles in the packet.
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityId);
        data.writeInt(vehicleId);

        // Same payload as sendAttach, but it goes through Packets.sendToWorld instead of to one
        // player.
        Packets.sendToWorld(world, new PacketPlayOutAttachEntity(data));
    }

    @Override
    public void sendAttach(Player player, int vehicleId, int entityId)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityId);
        data.writeInt(vehicleId);

        Packets.send(player, new PacketPlayOutAttachEntity(data));
    }

    @Override
    public void sendDetach(Player player, int entityId)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityId);
        // A 0 goes where sendAttach writes the vehicle id, which gives the detach form of the same
        // packet.
        data.writeInt(0);

        Packets.send(player, new PacketPlayOutAttachEntity(data));
    }


    @Override
    public void sendDetachToWorld(World world, int entityId)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityId);
        data.writeInt(0);

        Packets.sendToWorld(world, new PacketPlayOutAttachEntity(data));
    }

    /**
     * The passenger list sent is whatever EntityUtil.mergePassengers returns for the vehicle id,
     * the one-element array and isMount. It is not necessarily just passengerId.
     */
    public PacketPlayOutMount createMountPacket2(boolean isMount, int vehicleId, int passengerId)
    {
        int[] passengers = EntityUtil.mergePassengers(vehicleId, new int[]{passengerId}, isMount);

        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.d(vehicleId);
        data.a(passengers);
        PacketPlayOutMount packet = new PacketPlayOutMount(data);

        // Each call adds one more packet to the shared EntityUtil.mountPackets collection.
        EntityUtil.mountPackets.add(packet);
        return packet;
    }

    /**
     * Works like createMountPacket2, but reads the vehicle id from the entity with af(), both for
     * the merge and for the packet.
     */
    public PacketPlayOutMount createMountPacket(boolean isMount, Entity vehicle, int... passengers)
    {
        int[] passengerIds = EntityUtil.mergePassengers(vehicle.af(), passengers, isMount);

        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.d(vehicle.af());
        data.a(passengerIds);
        PacketPlayOutMount packet = new PacketPlayOutMount(data);

        EntityUtil.mountPackets.add(packet);

        return packet;
    }

    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity, ItemStack item, org.bukkit.inventory.EquipmentSlot bukkitSlot)
    {
        // Stays null for any EquipmentSlot constant without a case below, and that null is then
        // sent as the slot. A null bukkitSlot throws NullPointerException at the switch.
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

        // Sends a single slot/item pair for the given entity's id, and only the viewing player
        // receives it.
        Packets.send(player, new PacketPlayOutEntityEquipment(entity.getEntityId(), List.of(
                new Pair<>(slot, CraftItemStack.asNMSCopy(item))
        )));
    }

    @Override
    public void sendSetSlot(Player player, ItemStack item, int inventorySlot)
    {
        // The container id comes from Packets.handler() for this player, 0 is passed as the second
        // argument, and inventorySlot is used as given.
        Packets.send(player, new PacketPlayOutSetSlot(Packets.handler().getContainerId(player), 0, inventorySlot, CraftItemStack.asNMSCopy(item)));
    }

    private void smoothBodyYaw(EntityPlayer entity, float yaw)
    {
        // First moves aV by 30% of the wrapped gap toward yaw. The result only matters through
        // wrapped_headmove, because aV is overwritten further down.
        float wrapped_yaw = MathHelper.g(yaw - entity.aV);
        entity.aV += wrapped_yaw * 0.3f;

        float wrapped_headmove = MathHelper.g(entity.dy() - entity.aV);

        // Clamps the gap between dy() and aV to the range -75 to 75. For example, 80 becomes 75.
        if(wrapped_headmove < -75.0f) {
            wrapped_headmove = -75.0f;
        }

        if(wrapped_headmove >= 75.0f) {
            wrapped_headmove = 75.0f;
        }

        entity.aV = entity.dy() - wrapped_headmove;
        // Only gaps beyond 50 either way get the extra 20% pull, since 50 squared is 2500. A gap
        // of 60 ends at dy() - 48, a clamped 75 at dy() - 60, and 40 stays at dy() - 40.
        if(wrapped_headmove * wrapped_headmove > 2500.0f)
        {
            entity.aV += wrapped_headmove * 0.2f;
        }
    }

    @Override
    public int getTrackingRange(World world)
    {
        // Returns the smaller of the Spigot player and monster tracking ranges for this world; for
        // example, 48 and 32 give 32.
        return Math.min(
                ((CraftWorld) world).getHandle().spigotConfig.playerTrackingRange,
                ((CraftWorld) world).getHandle().spigotConfig.monsterTrackingRange);
    }

    @Override
    public void sendEmptyEquipment(Player player)
    {
        EntityHuman entityHuman = ((EntityHuman)((CraftEntity)player).getHandle());

        // j(true) runs before the air packet is sent, whereas refreshEquipment follows it with
        // j(false).
        entityHuman.j(true);

        // The packet is keyed by the player's own entity id and goes only to that player.
        Packets.send(player, new PacketPlayOutEntityEquipment(player.getEntityId(), emptyEquipmentList));
    }

    @Override
    public void refreshEquipment(Player player)
    {
        EntityHuman entityHuman = ((EntityHuman)((CraftEntity)player).getHandle());

        // These two calls run in this order before the packet is built from the current inventory.
        entityHuman.j(true);
        entityHuman.j(false);

        Packets.send(player, createEquipmentPacket(player, entityHuman));
    }

    @Override
    public void sendPlayerInfoUpdate(Player player, Player recipient)
    {
        // Built from player's handle but delivered only to recipient.
        Packets.send(recipient, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer) player).getHandle(), true));
    }

    /**
     * Uses the same six slot constants as emptyEquipmentList, in the same order, paired with
     * fN().e(3) down to e(0) and then m_2.eO() and m_2.eP().
     */
    private PacketPlayOutEntityEquipment createEquipmentPacket(Player player, EntityHuman entityHuman) {
        List list = new ArrayList();

        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.f, entityHuman.fN().e(3)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.e, entityHuman.fN().e(2)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.d, entityHuman.fN().e(1)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.c, entityHuman.fN().e(0)));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.a, entityHuman.fN().m_2.eO()));
        list.add(new com.mojang.datafixers.util.Pair(EnumItemSlot.b, entityHuman.fN().m_2.eP()));
        return new PacketPlayOutEntityEquipment(player.getEntityId(), list);
    }

    @Override
    public Object createMountPacket(boolean isMount, Object vehicle, int[] passengers) {
        // Casts vehicle to the server Entity type, so any other object throws ClassCastException.
        return createMountPacket(isMount, (Entity) vehicle, passengers);
    }

    @Override
    public Object createMountPacket(boolean isMount, int vehicleId, int passengerId) {
        // The single-id overload also records its packet in EntityUtil.mountPackets, through
        // createMountPacket2.
        return createMountPacket2(isMount, vehicleId, passengerId);
    }
}
