/*
 * Implements NmsPacketHandler against the v1_21_R6 server classes. It builds attach, mount,
 * equipment, slot, spawn and player-info packets and hands them to PacketHelper for one player, a
 * world, or the players selected for an entity. Attach and mount packets come from fields written
 * into a PacketDataSerializer and passed to the packet.impl.v1_21_R6 factories, and each mount
 * packet built here is also put into PacketManager.ignoredPackets. sendMove and clampHeadYaw only
 * change the field bB on the server-side player. emptyEquipment and createEquipmentPacket both
 * list slots in the order f, e, d, c, a, b.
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
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_21_R6 implements NmsPacketHandler
{

    /**
     * A shared AIR item and the six-slot list built from it in the static block below. resetPlayer
     * sends this list as it is.
     */
    static net.minecraft.world.item.ItemStack emptyItem;
    static List emptyEquipment;

    static
    {
        // Both fields are filled in one static block, with emptyItem set first so the pairs never
        // hold null.
        emptyItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
        emptyEquipment = new ArrayList();
        // The slot order f, e, d, c, a, b matches HEAD, CHEST, LEGS, FEET, HAND and OFF_HAND in
        // sendEquipment, and the order in createEquipmentPacket.
        emptyEquipment.add(new Pair(EnumItemSlot.f, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.e, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.d, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.c, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.a, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.b, emptyItem));
    }

    public v1_21_R6()
    {
    }

    /**
     * Derives a target for bB from the X/Z step between watcher and loc, and hands it to
     * clampHeadYaw, which updates bB in place. No packet is built or sent.
     */
    @Override
    public void sendMove(Player player, Location watcher, Location loc)
    {
        EntityPlayer e = (((CraftPlayer) player).getHandle());
        double d0 = loc.getX() - watcher.getX();
        double d1 = loc.getZ() - watcher.getZ();
        float f;
        // Only turn when the horizontal movement is large enough
        if ((float) (d0 * d0 + d1 * d1) > 0.0025000002F)
        {
            // The MathHelper.d result times 57.295776 (180/π), less 90, is the candidate target.
            f = (float) MathHelper.d(d1, d0) * 57.295776F - 90.0F;
            // diff compares the MathHelper.h result for dX() against f. Strictly between 95 and
            // 265, the target flips by 180, so f = 30 becomes −150.
            var diff = MathHelper.e(MathHelper.h(e.dX()) - f);
            if (95.0F < diff && diff < 265.0F)
            {
                f -= 180.0F;
            }
        }
        else
        {
            // A step too small to pass the check keeps the current bB as the target. For example,
            // 0.03 on both axes gives 0.0018, under about 0.05 squared. In that case clampHeadYaw
            // only applies its bounds.
            f = e.bB;
        }

        this.clampHeadYaw(e, f);
    }

    /**
     * Writes entityExclusiveRiderId first and entityBodyId second. The buffer goes to
     * createAttachPacket, so this order must match what that factory reads. The packet goes to the
     * whole world.
     */
    @Override
    public void sendAttachToWorld(World world, int entityBodyId, int entityExclusiveRiderId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.q(entityExclusiveRiderId);
        packetbuffer.q(entityBodyId);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R6.createAttachPacket(packetbuffer);
        PacketHelper.sendToWorld(world, packet);
    }

    /**
     * Same buffer layout as sendAttachToWorld, but only player receives it.
     */
    @Override
    public void sendAttach(Player player, int entityBodyId, int entityExclusiveRiderId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.q(entityExclusiveRiderId);
        packetbuffer.q(entityBodyId);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R6.createAttachPacket(packetbuffer);
        PacketHelper.sendRawPacket(player, packet);
    }

    /**
     * Writes the vehicle id, then 0, which is the packet sendAttach(player, 0, entityVehicleId)
     * would produce.
     */
    @Override
    public void clearEffectFor(Player player, int entityVehicleId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.q(entityVehicleId);
        packetbuffer.q(0);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R6.createAttachPacket(packetbuffer);
        PacketHelper.sendRawPacket(player, packet);
    }

    /**
     * World-wide form of clearEffectFor.
     */
    @Override
    public void clearEffectInWorld(World world, int entityVehicleId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.q(entityVehicleId);
        packetbuffer.q(0);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R6.createAttachPacket(packetbuffer);
        PacketHelper.sendToWorld(world, packet);
    }

    /**
     * PacketManager.mergePassengers produces the passenger array from ridden, the single rider and
     * mount, and a writes that array after the ridden id. The packet is stored in
     * PacketManager.ignoredPackets before it is returned, whether or not the caller sends it.
     */
    public PacketPlayOutMount createMountPacket(boolean mount, int ridden, int rider)
    {
        int[] is = PacketManager.mergePassengers(ridden, new int[]{rider}, mount);
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.c(ridden);
        packetbuffer.a(is);
        PacketPlayOutMount packet = (PacketPlayOutMount) dev.lone.cosmeticscore.nms.packet.impl.v1_21_R6.createMountPacket(packetbuffer);
        PacketManager.ignoredPackets.add(packet);
        return packet;
    }

    /**
     * Entity form, where ridden.az() fills the place the int id has in createMountPacket. With no
     * riders, an empty array reaches mergePassengers.
     */
    public PacketPlayOutMount createMountForEntity(boolean mount, Entity ridden, int... rider)
    {
        int[] is = PacketManager.mergePassengers(ridden.az(), rider, mount);
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.c(ridden.az());
        packetbuffer.a(is);
        PacketPlayOutMount packet = (PacketPlayOutMount) dev.lone.cosmeticscore.nms.packet.impl.v1_21_R6.createMountPacket(packetbuffer);
        PacketManager.ignoredPackets.add(packet);
        return packet;
    }

    /**
     * Maps the Bukkit slot onto EnumItemSlot and sends p a single-slot equipment packet. The
     * target is the entity passed as entityId, which is an Entity object, and the stack goes in as
     * an NMS copy.
     */
    @Override
    public void sendEquipment(Player p, org.bukkit.entity.Entity entityId, ItemStack stack, EquipmentSlot equipmentSlot)
    {
        EnumItemSlot itemSlot = null;
        switch (equipmentSlot)
        {
            case HAND:
                itemSlot = EnumItemSlot.a;
                break;
            case OFF_HAND:
                itemSlot = EnumItemSlot.b;
                break;
            case FEET:
                itemSlot = EnumItemSlot.c;
                break;
            case LEGS:
                itemSlot = EnumItemSlot.d;
                break;
            case CHEST:
                itemSlot = EnumItemSlot.e;
                break;
            case HEAD:
                // HEAD is the last case, so it needs no break.
                itemSlot = EnumItemSlot.f;
        }

        PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(entityId.getEntityId(),
                List.of(new Pair(itemSlot, CraftItemStack.asNMSCopy(stack))));
        PacketHelper.sendRawPacket(p, equipment);
    }

    @Override
    public void sendItemSlot(Player player, ItemStack item, int slot)
    {
        // The player inventory container (id 0) is used for every slot update, with the state id
        // taken from the tracker.
        PacketPlayOutSetSlot packet = new PacketPlayOutSetSlot(0, PacketHelper.getHandler().getStateId(player), slot, CraftItemStack.asNMSCopy(item));
        // The item is an NMS copy, so later edits to item are not reflected in this packet.
        PacketHelper.sendRawPacket(player, packet);
    }

    // Eases the body yaw toward the target and keeps it within 75 degrees of the head yaw
    private void clampHeadYaw(EntityPlayer player, float f)
    {
        // First step: bB moves 30% of the MathHelper.h gap toward f. For example, a gap of 40 adds
        // 12.
        float f1 = MathHelper.h(f - player.bB);
        player.bB += f1 * 0.3F;
        var f2 = MathHelper.h(player.dX() - player.bB);
        // f2 ends in the range −75 to 75, with both bounds mapping onto themselves.
        if (f2 < -75.0F)
        {
            f2 = -75.0F;
        }

        if (f2 >= 75.0F)
        {
            f2 = 75.0F;
        }

        // bB is rebuilt from dX() so that the remaining gap equals the bounded f2.
        player.bB = player.dX() - f2;
        // Past 50 either way (2500 is 50 squared), bB gains another fifth of the gap. With f2 = 60
        // it ends at dX() − 48.
        if (f2 * f2 > 2500.0F)
        {
            player.bB += f2 * 0.2F;
        }
    }

    /**
     * Returns the smaller of the world's Spigot player and monster tracking ranges; for example,
     * 64 and 32 yield 32.
     */
    @Override
    public int getTrackingRange(org.bukkit.World world)
    {
        WorldServer w = ((CraftWorld) world).getHandle();
        return Math.min(w.spigotConfig.playerTrackingRange, w.spigotConfig.monsterTrackingRange);
    }

    /**
     * Calls l(true), the call hideEntity makes. It then sends the player alone an equipment packet
     * for itself with every slot set to AIR, taken from emptyEquipment.
     */
    @Override
    public void resetPlayer(Player bukkitPlayer)
    {
        EntityHuman entityPlayer = ((EntityHuman) ((CraftEntity) bukkitPlayer).getHandle());
        entityPlayer.l(true);

        PacketHelper.sendRawPacket(bukkitPlayer, new PacketPlayOutEntityEquipment(bukkitPlayer.getEntityId(), emptyEquipment));
    }

    /**
     * Calls l(true) then l(false), as hideEntity and showEntity do. The player's current equipment
     * from createEquipmentPacket is then sent to that player alone.
     */
    @Override
    public void refreshPlayer(Player bukkitPlayer)
    {
        EntityHuman entityPlayer = ((EntityHuman) ((CraftEntity) bukkitPlayer).getHandle());
        entityPlayer.l(true);
        entityPlayer.l(false);

        PacketHelper.sendRawPacket(bukkitPlayer, createEquipmentPacket(bukkitPlayer, entityPlayer));
    }

    /**
     * Sends a destroy packet for entity to the players PacketHelper.sendPacketTo selects, with
     * isRemove as its flag.
     */
    @Override
    public void setPreviewMode(org.bukkit.entity.Entity entity, boolean isRemove)
    {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        PacketHelper.sendPacketTo(((CraftEntity) entity).getHandle(), packet, isRemove);
    }

    /**
     * Each of the three packets gets enabled as the sendPacketTo flag. The spawn goes before the
     * metadata and equipment packets because both address the entity id it introduces.
     */
    @Override
    public void setFlag(Player bukkitPlayer, boolean enabled)
    {
        EntityHuman entityPlayer = ((EntityHuman) ((CraftEntity) bukkitPlayer).getHandle());

        // Spawn, full metadata and equipment of the player, to the players tracking it.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entityPlayer.az(), entityPlayer.cT(), entityPlayer.dD().g, entityPlayer.dD().h, entityPlayer.dD().i,
                entityPlayer.dZ(), entityPlayer.dX(), entityPlayer.ax(), 0, entityPlayer.dI(), entityPlayer.bD);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityPlayer.az(), entityPlayer.aC().c());

        PacketHelper.sendPacketTo(entityPlayer, spawnPacket, enabled);
        PacketHelper.sendPacketTo(entityPlayer, metadataPacket, enabled);
        PacketHelper.sendPacketTo(entityPlayer, createEquipmentPacket(bukkitPlayer, entityPlayer), enabled);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity) entity).getHandle().l(true);
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity) entity).getHandle().l(false);
    }

    /**
     * Sends to a player-info packet that initializes player. The subject comes first and the
     * receiver second.
     */
    public void sendPlayerInfoUpdate(Player player, Player to)
    {
        PacketHelper.sendRawPacket(to, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer) player).getHandle(), true));
    }

    /**
     * Reads four slots through gB().n.a(slot), and slots a and b through gB().j.fq() and fr(), in
     * emptyEquipment's order. The packet is addressed to bukkitPlayer's entity id.
     */
    private PacketPlayOutEntityEquipment createEquipmentPacket(Player bukkitPlayer, EntityHuman player)
    {
        List list = new ArrayList();

        list.add(new Pair(EnumItemSlot.f, player.gB().n.a(EnumItemSlot.f)));
        list.add(new Pair(EnumItemSlot.e, player.gB().n.a(EnumItemSlot.e)));
        list.add(new Pair(EnumItemSlot.d, player.gB().n.a(EnumItemSlot.d)));
        list.add(new Pair(EnumItemSlot.c, player.gB().n.a(EnumItemSlot.c)));
        list.add(new Pair(EnumItemSlot.a, player.gB().j.fq()));
        list.add(new Pair(EnumItemSlot.b, player.gB().j.fr()));

        return new PacketPlayOutEntityEquipment(bukkitPlayer.getEntityId(), list);
    }


    /**
     * Always mounts. mountEntity must be a server Entity, or the cast throws ClassCastException.
     */
    @Override
    public Object createMountPacket(Object mountEntity, int[] passengerIds)
    {
        return createMountForEntity(true, ((Entity) mountEntity), passengerIds);
    }

    /**
     * Builds and returns the packet, already in ignoredPackets, without sending it.
     */
    @Override
    public Object sendIntPacket(boolean mount, int mountEntity, int passengerId)
    {
        return createMountPacket(mount, mountEntity, passengerId);
    }

    /**
     * Shorthand that passes false as the mount flag.
     */
    @Override
    public Object sendIntPacket(int mountEntity, int passengerId)
    {
        return createMountPacket(false, mountEntity, passengerId);
    }
}
