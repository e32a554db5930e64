/*
 * Builds and sends raw packets against this server version's nms classes: mount, attach,
 * equipment, inventory slot, spawn and metadata packets, plus a body-yaw update used while moving.
 * Mount packets are built through a PacketDataSerializer, passed to the packet.impl class of the
 * same version, and registered in PacketManager.ignoredPackets before being returned. Passenger
 * lists are merged through PacketManager.mergePassengers. A static block finds, by reflection, the
 * size watchers of slimes and phantoms, and builds one shared all-air equipment list that
 * resetPlayer sends.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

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
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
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
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_20_R4 implements NmsPacketHandler
{

    /**
     * Stays null if the lookup in the static block fails; the error is logged and loading goes on.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;
    static net.minecraft.world.item.ItemStack emptyItem;
    static List emptyEquipment;

    static
    {
        try
        {
            // A null field is turned into an exception so it ends in the same logged catch as any
            // reflection failure.
            Field field = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            if (field == null) throw new NullPointerException();
            slimeSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.", e);
        }

        try
        {
            Field field = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (field == null) throw new NullPointerException();
            phantomSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Phantom entity.", e);
        }

        // Six pairs, one for each slot used by buildEquipmentPacket, all holding the same air
        // item, and shared by every resetPlayer call.
        emptyItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
        emptyEquipment = new ArrayList();
        emptyEquipment.add(new Pair(EnumItemSlot.f, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.e, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.d, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.c, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.a, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.b, emptyItem));
    }

    @Override
    public void sendMove(Player player, Location fromLoc, Location toLoc)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        double toX = toLoc.getX();
        double toZ = toLoc.getZ();
        double fromX = fromLoc.getX();
        double fromZ = fromLoc.getZ();
        double distX = toX - fromX;
        double distZ = toZ - fromZ;
        // This is the squared horizontal distance, so 0.0025000002 means a move of about 0.05
        // blocks; shorter moves keep the current aY.
        float distXZ = (float) (distX * distX + distZ * distZ);
        float newYaw = nmsPlayer.aY;
        if (distXZ > 0.0025000002F)
        {
            // The value of MathHelper.d is scaled by 57.295776, the degrees per radian, and 90 is
            // subtracted.
            newYaw = (float) MathHelper.d(distZ, distX) * 57.295776F - 90.0F;
            float distRot = MathHelper.e(MathHelper.g(nmsPlayer.dF()) - newYaw);
            // A gap between 95 and 265 degrees from dF() turns the target by 180, so for example a
            // gap of 180 gives a yaw that points opposite the move.
            if (95.0F < distRot && distRot < 265.0F)
            {
                newYaw -= 180.0F;
            }
        }
        rotateBodyTowards(nmsPlayer, newYaw);
    }

    @Override
    public void sendAttachToWorld(World world, int passengerId, int vehicleId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        // Vehicle id first, then passenger id; clearEffect methods put the passenger id first and
        // 0 second.
        buff.p(vehicleId);
        buff.p(passengerId);
        PacketHelper.sendToWorld(world, dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createAttachPacket(buff));
    }

    @Override
    public void sendAttach(Player player, int passengerId, int vehicleId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        buff.p(vehicleId);
        buff.p(passengerId);

        PacketHelper.sendRawPacket(player, dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createAttachPacket(buff));
    }

    @Override
    public void clearEffectFor(Player player, int passengerId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        // The passenger id takes the place of the vehicle id used by sendAttach, and 0 fills the
        // second place.
        buff.p(passengerId);
        buff.p(0);
        PacketHelper.sendRawPacket(player, dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createAttachPacket(buff));
    }

    @Override
    public void clearEffectInWorld(World world, int passengerId)
    {
        PacketDataSerializer buff = new PacketDataSerializer(Unpooled.buffer());
        buff.p(passengerId);
        buff.p(0);
        PacketHelper.sendToWorld(world, dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createAttachPacket(buff));
    }

    @Override
    public Object createMountPacket(Object vehicleObj, int[] passengerIds)
    {
        return createEntityMountPacket(true, (Entity) vehicleObj, passengerIds);
    }

    /**
     * Despite the name, nothing is sent; the built packet is returned for the caller to send.
     */
    @Override
    public Object sendIntPacket(boolean mount, int vehicleId, int passengerId)
    {
        return createIdMountPacket(mount, vehicleId, passengerId);
    }

    /**
     * Same as the three-argument form with mount set to false.
     */
    @Override
    public Object sendIntPacket(int vehicleId, int passengerId)
    {
        return createIdMountPacket(false, vehicleId, passengerId);
    }

    public PacketPlayOutMount createIdMountPacket(boolean mount, int vehicleId, int passengerId)
    {
        // mergePassengers combines passengerId with the vehicle's known passengers, and mount
        // tells it whether to add or remove.
        int[] passengers = PacketManager.mergePassengers(vehicleId, new int[]{passengerId}, mount);
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.c(vehicleId);
        buf.a(passengers);
        PacketPlayOutMount packet = (PacketPlayOutMount) dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createMountPacket(buf);
        // Each packet is added before being returned, so it is in the collection even if the
        // caller never sends it.
        PacketManager.ignoredPackets.add(packet);
        return packet;
    }


    public PacketPlayOutMount createEntityMountPacket(boolean mount, Entity vehicle, int... passengerIds)
    {
        int[] passengers = PacketManager.mergePassengers(vehicle.al(), passengerIds, mount);
        PacketDataSerializer buf = new PacketDataSerializer(Unpooled.buffer());
        buf.c(vehicle.al());
        buf.a(passengers);
        PacketPlayOutMount packet = (PacketPlayOutMount) dev.lone.cosmeticscore.nms.packet.impl.v1_20_R4.createMountPacket(buf);
        PacketManager.ignoredPackets.add(packet);
        return packet;
    }

    @Override
    public void sendEquipment(Player viewer, org.bukkit.entity.Entity which, ItemStack its, EquipmentSlot slot)
    {

        // Any slot constant not listed here leaves itemSlot null.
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
        PacketHelper.sendRawPacket(viewer,
                new PacketPlayOutEntityEquipment(which.getEntityId(), List.of(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(
                        itemSlot, CraftItemStack.asNMSCopy(its)))));
    }

    @Override
    public void sendItemSlot(Player viewer, ItemStack its, int slot)
    {
        // Uses the viewer's container id from the handler, 0 as the second argument, and the raw
        // slot index.
        PacketHelper.sendRawPacket(viewer, new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(viewer), 0, slot, CraftItemStack.asNMSCopy(its)));
    }

    // Eases the body yaw towards newYaw and keeps its offset from dF() within 75 degrees
    private void rotateBodyTowards(EntityPlayer e, float newYaw)
    {
        // The body yaw moves 30% of the way to newYaw, so a gap of 10 degrees moves it by 3.
        float distRot = MathHelper.g(newYaw - e.aY);

        e.aY += distRot * 0.3f;
        float f1 = MathHelper.g(e.dF() - e.aY);
        // Clamps the offset to between -75 and 75: an offset of 100 becomes 75 and aY becomes dF()
        // minus 75.
        f1 = f1 < -75.0F ? -75.0F : f1;
        f1 = f1 >= 75.0F ? 75.0F : f1;
        e.aY = e.dF() - f1;
        // Offsets above 50 degrees either way, such as 75 (square 5625 > 2500), shift aY by a
        // further 20% of the offset, 15 here.
        if (f1 * f1 > 2500.0F)
        {
            e.aY += f1 * 0.2F;
        }
    }

    @Override
    public int getTrackingRange(World world)
    {
        WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // The smaller of the two spigot ranges, so callers work with the range that covers both
        // players and monsters.
        return Math.min(nmsWorld.spigotConfig.playerTrackingRange, nmsWorld.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void resetPlayer(Player nmsPlayer)
    {
        // Calls k(true) on the player's handle and then sends the all-air list to that player for
        // the player's own entity id.
        EntityHuman e = (EntityHuman) ((CraftEntity) nmsPlayer).getHandle();
        e.k(true);

        PacketHelper.sendRawPacket(nmsPlayer, new PacketPlayOutEntityEquipment(nmsPlayer.getEntityId(), emptyEquipment));
    }

    @Override
    public void refreshPlayer(Player nmsPlayer)
    {
        // k is called with true and then false before the real equipment is read and sent to the
        // player.
        EntityHuman e = (EntityHuman) ((CraftEntity) nmsPlayer).getHandle();
        e.k(true);
        e.k(false);
        PacketHelper.sendRawPacket(nmsPlayer, buildEquipmentPacket(nmsPlayer, e));
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity entity, boolean isRemove)
    {
        // sendPacketTo gets the destroy packet with isRemove passed through as its flag.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        PacketHelper.sendPacketTo(((CraftEntity) entity).getHandle(), packet, isRemove);
    }

    @Override
    public void setFlag(Player player, boolean enabled)
    {
        EntityHuman e = (EntityHuman) ((CraftEntity) player).getHandle();

        // Spawn, full metadata and equipment of the player, to the players tracking it.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(e.al(), e.cz(), e.dn().c, e.dn().d, e.dn().e,
                e.dH(), e.dF(), e.ak(), 0, e.ds(), e.ba);
        // c() on the data watcher supplies all the values, so the metadata is complete and not
        // only the changed fields.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(e.al(), e.ap().c());

        PacketHelper.sendPacketTo(e, spawnPacket, enabled);
        PacketHelper.sendPacketTo(e, metadataPacket, enabled);
        PacketHelper.sendPacketTo(e, buildEquipmentPacket(player, e), enabled);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity) entity).getHandle().k(true);
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity) entity).getHandle().k(false);
    }

    public void sendPlayerInfoTo(Player target, Player viewer)
    {
        // Sends target's player-info initializing packet only to viewer, with true as the flag.
        PacketHelper.sendRawPacket(viewer, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer) target).getHandle(), true));
    }

    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player nmsPlayer, EntityHuman e)
    {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = new ArrayList<>();
        // Indices 3 down to 0 of gc().e map to slots f, e, d and c, the same slot order as
        // emptyEquipment.
        equipmentList.add(new Pair<>(EnumItemSlot.f, e.gc().e(3)));
        equipmentList.add(new Pair<>(EnumItemSlot.e, e.gc().e(2)));
        equipmentList.add(new Pair<>(EnumItemSlot.d, e.gc().e(1)));
        equipmentList.add(new Pair<>(EnumItemSlot.c, e.gc().e(0)));
        equipmentList.add(new Pair<>(EnumItemSlot.a, e.gc().l.eX()));
        equipmentList.add(new Pair<>(EnumItemSlot.b, e.gc().l.eY()));
        return new PacketPlayOutEntityEquipment(nmsPlayer.getEntityId(), equipmentList);

    }
}
