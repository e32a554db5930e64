/*
 * Implements NmsPacketHandler against the v1_21_R5 server classes. It builds attach, mount,
 * equipment, slot, spawn and player-info packets and hands them to PacketHelper, which delivers
 * them to one player, a whole world, or the players selected for an entity. Attach and mount
 * packets are made by writing fields into a PacketDataSerializer and passing it to the
 * packet.impl.v1_21_R5 factories, and each mount packet built here is also added to
 * PacketManager.ignoredPackets. sendMove and smoothBodyYaw change the field br of the server-side
 * player in place instead of sending anything. The static empty equipment list and
 * createEquipmentPacket list slots in the same order: f, e, d, c, a, b.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.nms.mount.NmsPacketHandler;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_21_R5 implements NmsPacketHandler
{
    /**
     * A single AIR item copy, shared by all six entries of emptyEquipmentList. Static initializers
     * run in textual order, so this line must stay above the static block that reads it.
     */
    static net.minecraft.world.item.ItemStack emptyItemStack = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
    /**
     * Raw list of slot/item pairs that resetPlayer sends unchanged.
     */
    static List emptyEquipmentList;

    static
    {
        // Slots go in the order f, e, d, c, a, b, which sendEquipment maps from HEAD, CHEST, LEGS,
        // FEET, HAND and OFF_HAND. createEquipmentPacket uses the same order.
        emptyEquipmentList = new ArrayList();
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.f, emptyItemStack));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.e, emptyItemStack));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.d, emptyItemStack));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.c, emptyItemStack));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.a, emptyItemStack));
        emptyEquipmentList.add(new Pair<>(EnumItemSlot.b, emptyItemStack));
    }

    /**
     * Picks a target for br from the horizontal step between from and to, then lets smoothBodyYaw
     * move br toward it. No packet is built or sent, and Y never enters the sum.
     */
    @Override
    public void sendMove(Player player, Location from, Location to)
    {
        EntityPlayer ep = ((CraftPlayer)player).getHandle();
        double deltaX = to.getX() - from.getX();
        double deltaZ = to.getZ() - from.getZ();
        // Squared horizontal distance. The threshold 0.0025000002 is about 0.05 squared, so a step
        // of (0.03, 0.03) gives 0.0018 and keeps the current br as the target.
        float total = (float)(deltaX * deltaX + deltaZ * deltaZ);

        float newRot = ep.br;
        if (total > 0.0025000002F)
        {
            // The result of MathHelper.d, scaled by 57.295776 (180/π) and less 90, is the
            // candidate target.
            float f2 = (float)MathHelper.d(deltaZ, deltaX) * 57.295776F - 90.0F;
            float f3 = MathHelper.e(MathHelper.h(ep.dP()) - f2);
            // When f3 lies strictly between 95 and 265, the target is turned by 180. For example,
            // f2 = 30 with f3 = 180 gives a target of −150.
            newRot = (95.0F < f3) && (f3 < 265.0F) ? f2 - 180.0F : f2;
        }
        smoothBodyYaw(ep, newRot);
    }

    /**
     * Sends the whole world an attach packet read from a buffer holding data, then cmd. The write
     * order has to match what invokeAttachEntity reads, so swapping the two q calls swaps the ids
     * in the packet.
     */
    @Override
    public void sendAttachToWorld(World world, int cmd, int data)
    {
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.q(data);
        buf.q(cmd);
        PacketHelper.sendToWorld(world, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R5.invokeAttachEntity(buf));
    }

    /**
     * Same buffer layout as sendAttachToWorld, but only p receives it.
     */
    @Override
    public void sendAttach(Player p, int cmd, int data)
    {
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.q(data);
        buf.q(cmd);
        PacketHelper.sendRawPacket(p, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R5.invokeAttachEntity(buf));
    }

    /**
     * Writes id followed by 0, so the packet is the one sendAttach(p, 0, id) would send.
     */
    @Override
    public void clearEffectFor(Player p, int id)
    {
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.q(id);
        buf.q(0);
        PacketHelper.sendRawPacket(p, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R5.invokeAttachEntity(buf));
    }

    /**
     * World-wide form of clearEffectFor, equal to sendAttachToWorld(cWorld, 0, id).
     */
    @Override
    public void clearEffectInWorld(World cWorld, int id)
    {
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.q(id);
        buf.q(0);
        PacketHelper.sendToWorld(cWorld, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R5.invokeAttachEntity(buf));
    }

    /**
     * PacketManager.mergePassengers turns vehicle, the single passenger and the mount flag into
     * the id array written after the vehicle id. The packet is stored in
     * PacketManager.ignoredPackets before it is returned, so every packet made here lands in that
     * shared collection even if the caller never sends it.
     */
    public PacketPlayOutMount createMountPacket(boolean mount, int vehicle, int passenger)
    {
        int[] array = PacketManager.mergePassengers(vehicle, new int[]{passenger}, mount);

        PacketDataSerializer packetdataserializer = new PacketDataSerializer(Unpooled.buffer());
        packetdataserializer.c(vehicle);
        packetdataserializer.a(array);

        var result = (PacketPlayOutMount)dev.lone.cosmeticscore.nms.packet.impl.v1_21_R5.invokeMount(packetdataserializer);
        PacketManager.ignoredPackets.add(result);
        return result;
    }

    /**
     * Varargs form for a server Entity. vehicle.ar() takes the place the int vehicle id has in
     * createMountPacket. With no passengers, an empty array reaches mergePassengers.
     */
    public PacketPlayOutMount createEntityMountPacket(boolean mount, Entity vehicle, int... passenger)
    {
        int[] array = PacketManager.mergePassengers(vehicle.ar(), passenger, mount);

        PacketDataSerializer packetdataserializer = new PacketDataSerializer(Unpooled.buffer());
        packetdataserializer.c(vehicle.ar());
        packetdataserializer.a(array);

        var result = (PacketPlayOutMount)dev.lone.cosmeticscore.nms.packet.impl.v1_21_R5.invokeMount(packetdataserializer);
        PacketManager.ignoredPackets.add(result);
        return result;
    }

    /**
     * Sends toPlayer a one-slot equipment update for fromEntity. The item goes in through
     * CraftItemStack.asNMSCopy, so later edits to item do not change the packet.
     */
    @Override
    public void sendEquipment(Player toPlayer, org.bukkit.entity.Entity fromEntity, ItemStack item, EquipmentSlot slot)
    {
        EnumItemSlot nmsSlot = null;
        switch (slot)
        {
            case HAND -> nmsSlot = EnumItemSlot.a;
            case OFF_HAND -> nmsSlot = EnumItemSlot.b;
            case FEET -> nmsSlot = EnumItemSlot.c;
            case LEGS -> nmsSlot = EnumItemSlot.d;
            case CHEST -> nmsSlot = EnumItemSlot.e;
            case HEAD -> nmsSlot = EnumItemSlot.f;
        }

        PacketHelper.sendRawPacket(toPlayer, new PacketPlayOutEntityEquipment(fromEntity.getEntityId(), List.of(new Pair(nmsSlot, CraftItemStack.asNMSCopy(item)))));
    }

    /**
     * Targets hotbarSlot in the container id returned by PacketHelper's handler, with 0 as the
     * second constructor argument.
     */
    @Override
    public void sendItemSlot(Player p, ItemStack item, int hotbarSlot)
    {
        PacketPlayOutSetSlot packet = new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(p), 0, hotbarSlot, CraftItemStack.asNMSCopy(item));
        PacketHelper.sendRawPacket(p, packet);
    }

    /**
     * Moves br 30% of the way toward newRot, then forces it to within 75 of dP(). Past 50, it
     * pulls br a further fifth of the gap. For instance, if the second MathHelper.h call yields
     * 60, br becomes dP() − 60, and since 3600 > 2500 it gains 12, ending at dP() − 48.
     */
    private void smoothBodyYaw(EntityPlayer ep, float newRot)
    {
        float f2 = MathHelper.h(newRot - ep.br);
        ep.br += f2 * 0.3F;
        float f3 = MathHelper.h(ep.dP() - ep.br);
        // Bounds f3 to the range −75 to 75 inclusive, with each bound mapping onto itself.
        if (f3 < -75.0F)
        {
            f3 = -75.0F;
        }
        if (f3 >= 75.0F)
        {
            f3 = 75.0F;
        }
        ep.br = ep.dP() - f3;
        // f3 squared above 2500 means its size exceeds 50.
        if (f3 * f3 > 2500.0F)
        {
            ep.br += f3 * 0.2F;
        }
    }

    /**
     * Returns the smaller of the world's Spigot player and monster tracking ranges; for example,
     * 48 and 96 give 48.
     */
    @Override
    public int getTrackingRange(World w)
    {
        WorldServer nmsWorld = ((CraftWorld)w).getHandle();
        return Math.min(nmsWorld.spigotConfig.playerTrackingRange, nmsWorld.spigotConfig.monsterTrackingRange);
    }

    /**
     * Calls l(true) on the player, the same call hideEntity makes. It then sends the player its
     * own equipment with every slot set to the shared AIR item. Only p receives this packet.
     */
    @Override
    public void resetPlayer(Player p)
    {
        EntityHuman nmsP = (EntityHuman)((CraftEntity)p).getHandle();
        nmsP.l(true);
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(p.getEntityId(), emptyEquipmentList));
    }

    /**
     * Calls l(true) then l(false), as hideEntity and showEntity do. It then sends p an equipment
     * packet built from its current inventory by createEquipmentPacket.
     */
    @Override
    public void refreshPlayer(Player p)
    {
        EntityHuman nmsP = (EntityHuman)((CraftEntity)p).getHandle();
        nmsP.l(true);
        nmsP.l(false);
        PacketHelper.sendRawPacket(p, createEquipmentPacket(p, nmsP));
    }

    /**
     * Sends a destroy packet for entity to the players PacketHelper.sendPacketTo selects, with
     * isRemove passed as that call's flag.
     */
    @Override
    public void setPreviewMode(org.bukkit.entity.Entity entity, boolean isRemove)
    {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        PacketHelper.sendPacketTo(((CraftEntity)entity).getHandle(), packet, isRemove);
    }

    /**
     * enabled is passed as the flag of each sendPacketTo call. The spawn goes first because the
     * metadata and equipment packets refer to the entity id it introduces.
     */
    @Override
    public void setFlag(Player p, boolean enabled)
    {
        EntityHuman nmsP = (EntityHuman)((CraftEntity)p).getHandle();
        // Spawn, full metadata and equipment of the player, to the players tracking it.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(nmsP.ar(), nmsP.cK(), nmsP.dv().d, nmsP.dv().e, nmsP.dv().f,
                nmsP.dR(), nmsP.dP(), nmsP.ap(), 0, nmsP.dA(), nmsP.bt);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(nmsP.ar(), nmsP.au().c());
        PacketHelper.sendPacketTo(nmsP, spawnPacket, enabled);
        PacketHelper.sendPacketTo(nmsP, metadataPacket, enabled);
        PacketHelper.sendPacketTo(nmsP, createEquipmentPacket(p, nmsP), enabled);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity)entity).getHandle().l(true);
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity)entity).getHandle().l(false);
    }

    /**
     * Sends p a player-info packet that introduces toShowPlayer. The first argument is the subject
     * and the second is the receiver.
     */
    public void sendPlayerInfo(Player toShowPlayer, Player p)
    {
        PacketHelper.sendRawPacket(p, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer)toShowPlayer).getHandle(), true));
    }

    /**
     * Reads four slots through gs().m.a, and slots a and b through gs().j.fh() and fi(), in
     * emptyEquipmentList's order. The packet is addressed to p's entity id.
     */
    private PacketPlayOutEntityEquipment createEquipmentPacket(Player p, EntityHuman nmsPlayer)
    {
        List equipment = new ArrayList();
        equipment.add(new Pair(EnumItemSlot.f, nmsPlayer.gs().m.a(EnumItemSlot.f)));
        equipment.add(new Pair(EnumItemSlot.e, nmsPlayer.gs().m.a(EnumItemSlot.e)));
        equipment.add(new Pair(EnumItemSlot.d, nmsPlayer.gs().m.a(EnumItemSlot.d)));
        equipment.add(new Pair(EnumItemSlot.c, nmsPlayer.gs().m.a(EnumItemSlot.c)));
        equipment.add(new Pair(EnumItemSlot.a, nmsPlayer.gs().j.fh()));
        equipment.add(new Pair(EnumItemSlot.b, nmsPlayer.gs().j.fi()));
        return new PacketPlayOutEntityEquipment(p.getEntityId(), equipment);
    }

    /**
     * Interface entry that always mounts. vehicleEntity must be a server Entity, or the cast
     * throws ClassCastException.
     */
    @Override
    public Object createMountPacket(Object vehicleEntity, int[] passengers)
    {
        return createEntityMountPacket(true, (Entity)vehicleEntity, passengers);
    }

    /**
     * Only builds and returns the packet, which is already recorded in ignoredPackets. Nothing is
     * sent here.
     */
    @Override
    public Object sendIntPacket(boolean mount, int vehicleEntityId, int passengerId)
    {
        return createMountPacket(mount, vehicleEntityId, passengerId);
    }

    /**
     * Shorthand that always passes false as the mount flag.
     */
    @Override
    public Object sendIntPacket(int vehicleEntityId, int passengerId)
    {
        return createMountPacket(false, vehicleEntityId, passengerId);
    }
}
