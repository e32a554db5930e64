/*
 * Implements NmsPacketHandler for v1_17_R1 servers. It builds client-bound packets from NMS
 * objects and sends them through PacketHelper to one player, to a whole world, or relative to an
 * entity's viewers. Mount packets merge new passengers into the per-vehicle arrays cached in
 * PacketManager.entityPassengers, so createMountPacketFor and sendIntPacket both read or reset
 * that shared map. A static initializer reflects two DataWatcherObject constants and prebuilds an
 * all-air equipment list that resetPlayer reuses. sendMove turns horizontal movement into a target
 * angle and hands it to rotateHead, which writes the player's aX field directly.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.IntArrays;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.mount.NmsPacketHandler;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import io.netty.buffer.Unpooled;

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
import net.minecraft.util.MathHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.monster.EntityPhantom;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class v1_17_R1 implements NmsPacketHandler
{
    /**
     * Set by reflection in the static block below; each stays null if its lookup or read fails.
     */
    static DataWatcherObject<?> slimeSizeWatcher = null;
    static DataWatcherObject<?> phantomSizeWatcher = null;
    /**
     * Six slot/air pairs shared by every resetPlayer call, all pointing at one converted NMS air
     * stack.
     */
    static List<Pair<EnumItemSlot, ItemStack>> emptyEquipment;

    static
    {
        try
        {
            final var slimeSizeField = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A missing field becomes an exception, so it takes the same warn-and-continue path as
            // a failed read; the watcher stays null and class loading goes on.
            if (slimeSizeField == null) throw new NullPointerException();
            // getFieldValue is given a null target, so the field is read as a static.
            slimeSizeWatcher = (DataWatcherObject<?>) ReflectionUtils.getFieldValue(slimeSizeField, null);
        }
        catch (Exception e)
        {
            Log.warn("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }

        try
        {
            final var phantomSizeField = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (phantomSizeField == null) throw new NullPointerException();
            phantomSizeWatcher = (DataWatcherObject<?>) ReflectionUtils.getFieldValue(phantomSizeField, null);
        }
        catch (Exception e)
        {
            Log.warn("Error getting SIZE field of Phantom entity.");
            e.printStackTrace();
        }

        // The air stack is converted once and shared by all six pairs; the order f, e, d, c, a, b
        // matches createEquipmentPacket.
        ItemStack nmsAir = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));
        emptyEquipment = new ArrayList<>();
        emptyEquipment.add(new Pair<>(EnumItemSlot.f, nmsAir));
        emptyEquipment.add(new Pair<>(EnumItemSlot.e, nmsAir));
        emptyEquipment.add(new Pair<>(EnumItemSlot.d, nmsAir));
        emptyEquipment.add(new Pair<>(EnumItemSlot.c, nmsAir));
        emptyEquipment.add(new Pair<>(EnumItemSlot.a, nmsAir));
        emptyEquipment.add(new Pair<>(EnumItemSlot.b, nmsAir));
    }

    @Override
    public void sendMove(Player player, Location oldLoc, Location newLoc)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        double deltaX = newLoc.getX() - oldLoc.getX();
        double deltaZ = newLoc.getZ() - oldLoc.getZ();
        // Only horizontal distance counts; Y changes are ignored.
        float distanceSq = (float) (deltaX * deltaX + deltaZ * deltaZ);
        float bodyRot = nmsPlayer.aX;
        // The threshold is a squared distance of about 0.05 blocks: dx=0.1, dz=0 gives 0.01 and
        // recomputes the angle, while dx=0.03, dz=0.03 gives 0.0018 and keeps the current aX.
        if (distanceSq > 0.0025000002F)
        {
            // The MathHelper.d result is scaled by 57.295776 (degrees per radian) and shifted by
            // -90.
            float targetBodyRot = (float) MathHelper.d(deltaZ, deltaX) * 57.295776F - 90.0F;
            float difference = MathHelper.e(MathHelper.g(nmsPlayer.getYRot()) - targetBodyRot);
            // A difference strictly between 95 and 265 flips the target by 180; for example, 180
            // flips it, while 90 or 270 keep it.
            if (95.0F < difference && difference < 265.0F)
            {
                targetBodyRot = targetBodyRot - 180.0F;
            }
            bodyRot = targetBodyRot;
        }
        // rotateHead runs even when movement stayed under the threshold, using the current aX as
        // the target.
        rotateHead(nmsPlayer, bodyRot);
    }

    @Override
    public void sendAttachToWorld(World world, int idMain, int idVehicle)
    {
        // The packet constructor reads both ints back in the order written, vehicle id first and
        // main id second; swapping the writes swaps the ids in the packet.
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(idVehicle);
        serializer.writeInt(idMain);
        PacketHelper.sendToWorld(world, new PacketPlayOutAttachEntity(serializer));
    }

    @Override
    public void sendAttach(Player player, int idMain, int idVehicle)
    {
        // Same buffer layout as sendAttachToWorld; only the recipient differs.
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(idVehicle);
        serializer.writeInt(idMain);
        PacketHelper.sendRawPacket(player, new PacketPlayOutAttachEntity(serializer));
    }

    @Override
    public void clearEffectFor(Player player, int idMain)
    {
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        // Here the main id is written first and 0 fills the second int, the reverse of the attach
        // methods' order.
        serializer.writeInt(idMain);
        serializer.writeInt(0);
        PacketHelper.sendRawPacket(player, new PacketPlayOutAttachEntity(serializer));
    }

    @Override
    public void clearEffectInWorld(World world, int idMain)
    {
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(idMain);
        serializer.writeInt(0);
        PacketHelper.sendToWorld(world, new PacketPlayOutAttachEntity(serializer));
    }

    @Override
    public PacketPlayOutMount sendIntPacket(int vehicle, int passenger)
    {
        final var passengers = new int[]{passenger};
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(vehicle); //vehicleId
        serializer.a(passengers); //passengers
        // Dropping the cached passengers means a later createMountPacketFor for this vehicle
        // starts only from the ids it is given. The returned packet is neither sent here nor added
        // to ignoredPackets.
        PacketManager.entityPassengers.remove(vehicle);
        return new PacketPlayOutMount(serializer);
    }

    // Merges the given passengers into the vehicle's known passengers and records the packet as ignored.
    public PacketPlayOutMount createMountPacketFor(Entity entity, int... entityId)
    {
        // get returns null for a vehicle with no cached entry, and ArrayUtils.addAll then returns
        // a copy of entityId alone. For example, cached {5, 7} plus entityId {7, 9} combine to {5,
        // 7, 7, 9} before IntArrays.distinct.
        final var passengersArray = PacketManager.entityPassengers.get(entity.getId());
        final var passengersCombinedArray = ArrayUtils.addAll(passengersArray, entityId);
        final var passengersCombinedArrayDistinct = IntArrays.distinct(passengersCombinedArray);

        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(entity.getId()); //vehicleId
        serializer.a(passengersCombinedArrayDistinct); //passengers
        PacketPlayOutMount packet = new PacketPlayOutMount(serializer);

        // Storing the combined array means the next call for this vehicle builds on this result.
        PacketManager.ignoredPackets.add(packet);
        PacketManager.entityPassengers.put(entity.getId(), passengersCombinedArrayDistinct);
        return packet;
    }

    @Override
    public void sendEquipment(Player p, org.bukkit.entity.Entity itemDisplay, org.bukkit.inventory.ItemStack itemStack, EquipmentSlot slot)
    {
        // The switch has no default, so a slot constant not listed leaves nmsSlot null.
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
        // Only the one slot is sent, addressed to itemDisplay's entity id and seen only by p.
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(itemDisplay.getEntityId(),
                List.of(new Pair<>(nmsSlot, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendItemSlot(Player player, org.bukkit.inventory.ItemStack itemStack, int slot)
    {
        // The window id comes from the player's handler and the state id is fixed at 0; the stack
        // is sent as an NMS copy.
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(player), 0, slot,
                        CraftItemStack.asNMSCopy(itemStack)));
    }

    private void rotateHead(EntityPlayer nmsEntity, float targetRot)
    {
        // aX moves 30% of the way toward targetRot on each call.
        float rotDiff = MathHelper.g(targetRot - nmsEntity.aX);
        nmsEntity.aX += rotDiff * 0.3f;
        // If this difference comes out as 100, it is clamped to 75 and aX becomes getYRot() - 75.
        // Because 75*75 = 5625 > 2500, aX then gains another 15, ending at getYRot() - 60.
        float headDiff = MathHelper.g(nmsEntity.getYRot() - nmsEntity.aX);
        if (headDiff < -75.0f)
        {
            headDiff = -75.0f;
        }
        if (headDiff >= 75.0f)
        {
            headDiff = 75.0f;
        }
        nmsEntity.aX = nmsEntity.getYRot() - headDiff;
        // The square test fires for magnitudes above 50.
        if (headDiff * headDiff > 2500.0f)
        {
            nmsEntity.aX += headDiff * 0.2f;
        }
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity bukkitEntity, boolean sendToItself)
    {
        final Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        // Only a destroy packet for the entity's own id is sent; the server-side entity is
        // untouched, and sendToItself is passed through to PacketHelper.
        final PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(bukkitEntity.getEntityId());
        PacketHelper.sendPacketTo(entity, packet, sendToItself);
    }

    @Override
    public void setFlag(Player player, boolean sendToItself)
    {
        EntityHuman entityToTrack = (EntityHuman) ((CraftEntity) player).getHandle();

        // Spawn, metadata and equipment go out in that order, so the client has the player entity
        // before metadata and equipment refer to it.
        PacketPlayOutNamedEntitySpawn playerSpawnPacket = new PacketPlayOutNamedEntitySpawn(entityToTrack);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityToTrack.getId(),
                ((CraftEntity) player).getHandle().getDataWatcher(), true);
        PacketHelper.sendPacketTo(entityToTrack, playerSpawnPacket, sendToItself);
        PacketHelper.sendPacketTo(entityToTrack, metadataPacket, sendToItself);
        PacketHelper.sendPacketTo(entityToTrack, createEquipmentPacket(player, entityToTrack), sendToItself);
    }

    @Override
    public int getTrackingRange(World world)
    {
        var worldServer = ((CraftWorld) world).getHandle();
        // The smaller Spigot range wins; for example, 48 for players and 32 for monsters returns
        // 32.
        return Math.min(worldServer.spigotConfig.playerTrackingRange, worldServer.spigotConfig.monsterTrackingRange);
    }

    @Override
    public Object createMountPacket(Object nmsEntity, int[] entityId)
    {
        // Any object that is not an NMS Entity throws ClassCastException here.
        return createMountPacketFor(((Entity) nmsEntity), entityId);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // Sets the flag on the server entity; no packet is sent directly.
        nmsEntity.setInvisible(true);
    }

    @Override
    public void resetPlayer(Player player)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // The player becomes invisible and receives the prebuilt air list for their own entity id.
        entityPlayer.setInvisible(true);
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(player.getEntityId(), emptyEquipment));
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity)
    {
        final Entity nmsEntity = ((CraftEntity) entity).getHandle();
        nmsEntity.setInvisible(false);
    }

    @Override
    public void refreshPlayer(Player player)
    {
        final var entity = (EntityHuman) ((CraftEntity) player).getHandle();
        // Setting true then false leaves the player visible; their real equipment is then sent to
        // them alone.
        entity.setInvisible(true);
        entity.setInvisible(false);
        PacketHelper.sendRawPacket(player, createEquipmentPacket(player, entity));
    }

    private PacketPlayOutEntityEquipment createEquipmentPacket(Player player, EntityHuman human)
    {
        // Armor indexes 3 down to 0 map to f, e, d, c, then main and off hand map to a and b, the
        // same order as emptyEquipment.
        List<Pair<EnumItemSlot, ItemStack>> list = new ArrayList<>();
        list.add(new Pair<>(EnumItemSlot.f, human.getInventory().e(3)));
        list.add(new Pair<>(EnumItemSlot.e, human.getInventory().e(2)));
        list.add(new Pair<>(EnumItemSlot.d, human.getInventory().e(1)));
        list.add(new Pair<>(EnumItemSlot.c, human.getInventory().e(0)));
        list.add(new Pair<>(EnumItemSlot.a, human.getInventory().l.getItemInMainHand()));
        list.add(new Pair<>(EnumItemSlot.b, human.getInventory().l.getItemInOffHand()));

        return new PacketPlayOutEntityEquipment(player.getEntityId(), list);
    }
}
