/*
 * Implements NmsPacketHandler with raw packets for mounting, attaching, equipment, inventory slots
 * and player visibility. Packets without a usable constructor are built by writing fields into a
 * PacketDataSerializer and then calling a(serializer), so the write order must match the packet's
 * read order. sendIntPacket and createMountPacketFor share state with PacketManager: the first
 * clears a vehicle's entry in entityPassengers, and the second merges into that entry and records
 * its packet in ignoredPackets. The static block looks up slime and phantom size watchers by
 * reflection and prebuilds an all-air equipment list.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EntityPhantom;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntitySlime;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.MathHelper;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutAttachEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutSetSlot;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class v1_16_R3 implements NmsPacketHandler
{
    /**
     * Each watcher is the first DataWatcherObject-typed field found, or null if the lookup failed
     * and was logged.
     */
    static DataWatcherObject<?> slimeSizeWatcher = null;
    static DataWatcherObject<?> phantomSizeWatcher = null;
    /**
     * Six pairs, one per slot, all sharing a single air item; resetPlayer sends it.
     */
    static List<Pair<EnumItemSlot, ItemStack>> emptyEquipment;

    static
    {
        try
        {
            final var slimeSizeField = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A missing field is turned into an exception so that it is logged by the same catch
            // as a reflection failure.
            if (slimeSizeField == null) throw new NullPointerException();
            slimeSizeWatcher = (DataWatcherObject<?>) ReflectionUtils.getFieldValue(slimeSizeField, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.", e);
        }

        try
        {
            final var phantomSizeField = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (phantomSizeField == null) throw new NullPointerException();
            phantomSizeWatcher = (DataWatcherObject<?>) ReflectionUtils.getFieldValue(phantomSizeField, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Phantom entity.", e);
        }

        net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));
        emptyEquipment = new ArrayList<>();
        emptyEquipment.add(new Pair<>(EnumItemSlot.HEAD, nmsItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.CHEST, nmsItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.LEGS, nmsItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.FEET, nmsItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.MAINHAND, nmsItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.OFFHAND, nmsItem));
    }

    @Override
    public void sendMove(Player player, Location oldLoc, Location newLoc)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        double deltaX = newLoc.getX() - oldLoc.getX();
        double deltaZ = newLoc.getZ() - oldLoc.getZ();
        // Only horizontal movement counts. The threshold is about 0.05 squared, so a step shorter
        // than about 0.05 blocks keeps the current aA.
        float distanceSq = (float) (deltaX * deltaX + deltaZ * deltaZ);
        float bodyRot = nmsPlayer.aA;
        if (distanceSq > 0.0025000002F)
        {
            // The value from MathHelper.d is scaled by 57.295776 (degrees per radian) and shifted
            // by 90.
            float targetBodyRot = (float) MathHelper.d(deltaZ, deltaX) * 57.295776F - 90.0F;
            float difference = MathHelper.e(MathHelper.g(nmsPlayer.yaw) - targetBodyRot);
            // A difference strictly between 95 and 265 degrees counts as moving backwards, so the
            // target is turned 180 degrees. For example, a difference of 180 moves a target of 90
            // to -90.
            if (95.0F < difference && difference < 265.0F)
            {
                targetBodyRot = targetBodyRot - 180.0F;
            }
            bodyRot = targetBodyRot;
        }
        // Only changes aA on the player handle; this method sends no packet.
        rotateHead(nmsPlayer, bodyRot);
    }

    @Override
    public void sendAttachToWorld(World world, int idMain, int idVehicle)
    {
        // The vehicle id is written before the main id. An IOException from a() is printed, and
        // the packet is not sent.
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(idVehicle);
        serializer.writeInt(idMain);

        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity();
        try
        {
            packet.a(serializer);
            PacketHelper.sendToWorld(world, packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAttach(Player player, int idMain, int idVehicle)
    {
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(idVehicle);
        serializer.writeInt(idMain);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity();
        try
        {
            packet.a(serializer);
            PacketHelper.sendRawPacket(player, packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void clearEffectFor(Player player, int idMain)
    {
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        // Writes idMain where sendAttach writes the vehicle, with 0 in the second slot.
        serializer.writeInt(idMain);
        serializer.writeInt(0);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity();
        try
        {
            packet.a(serializer);
            PacketHelper.sendRawPacket(player, packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void clearEffectInWorld(World world, int idMain)
    {
        final PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.writeInt(idMain);
        serializer.writeInt(0);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity();
        try
        {
            packet.a(serializer);
            PacketHelper.sendToWorld(world, packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public PacketPlayOutMount sendIntPacket(int vehicle, int passenger)
    {
        final var passengers = new int[]{passenger};
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(vehicle); //vehicleId
        serializer.a(passengers); //passengers
        // Clears the vehicle's tracked passengers, so the next createMountPacketFor for it starts
        // from only the ids it is given.
        PacketManager.entityPassengers.remove(vehicle);
        PacketPlayOutMount nmsPacket = new PacketPlayOutMount();
        try
        {
            // A read failure is only printed, and the packet is still returned.
            nmsPacket.a(serializer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return nmsPacket;
    }

    // Merges the given passengers into the vehicle's known passengers and records the packet as ignored.
    public PacketPlayOutMount createMountPacketFor(Entity entity, int... entityId)
    {
        final var passengersArray = PacketManager.entityPassengers.get(entity.getId());
        // ArrayUtils.addAll treats a null array as empty. For example, known {5,7} plus {7,9}
        // gives {5,7,7,9}, which then goes through IntArrays.distinct.
        final var passengersCombinedArray = ArrayUtils.addAll(passengersArray, entityId);
        final var passengersCombinedArrayDistinct = IntArrays.distinct(passengersCombinedArray);

        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.d(entity.getId()); //vehicleId
        serializer.a(passengersCombinedArrayDistinct); //passengers
        PacketPlayOutMount packet = new PacketPlayOutMount();
        try
        {
            packet.a(serializer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Saving the merged array means repeated calls keep adding to the vehicle's passengers
        // rather than replacing them.
        PacketManager.ignoredPackets.add(packet);
        PacketManager.entityPassengers.put(entity.getId(), passengersCombinedArrayDistinct);
        return packet;
    }

    @Override
    public void sendEquipment(Player p, org.bukkit.entity.Entity itemDisplay, org.bukkit.inventory.ItemStack itemStack, EquipmentSlot slot)
    {
        EnumItemSlot nmsSlot = null;
        // Only these six constants are mapped; any other slot leaves nmsSlot null.
        switch (slot)
        {
            case HAND -> nmsSlot = EnumItemSlot.MAINHAND;
            case OFF_HAND -> nmsSlot = EnumItemSlot.OFFHAND;
            case FEET -> nmsSlot = EnumItemSlot.FEET;
            case LEGS -> nmsSlot = EnumItemSlot.LEGS;
            case CHEST -> nmsSlot = EnumItemSlot.CHEST;
            case HEAD -> nmsSlot = EnumItemSlot.HEAD;
        }
        PacketHelper.sendRawPacket(p, new PacketPlayOutEntityEquipment(itemDisplay.getEntityId(),
                List.of(new Pair<>(nmsSlot, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendItemSlot(Player player, org.bukkit.inventory.ItemStack itemStack, int slot)
    {
        PacketHelper.sendRawPacket(player,
                new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(player), slot,
                        CraftItemStack.asNMSCopy(itemStack)));
    }

    private void rotateHead(EntityPlayer nmsEntity, float targetRot)
    {
        // Moves aA by 30% of g applied to the gap to the target; for example, if g yields 100, aA
        // rises by 30.
        float rotDiff = MathHelper.g(targetRot - nmsEntity.aA);
        nmsEntity.aA += rotDiff * 0.3f;
        float headDiff = MathHelper.g(nmsEntity.yaw - nmsEntity.aA);
        // The gap between yaw and aA is clamped to [-75, 75], and aA is then rebuilt from that
        // gap. With yaw 120 and aA 30, g yielding 90 gives a gap of 75 and aA becomes 45.
        if (headDiff < -75.0f)
        {
            headDiff = -75.0f;
        }
        if (headDiff >= 75.0f)
        {
            headDiff = 75.0f;
        }
        nmsEntity.aA = nmsEntity.yaw - headDiff;
        // Applies when the absolute gap is over 50. In the example above, 75 squared is 5625, so
        // aA rises by 15 to 60.
        if (headDiff * headDiff > 2500.0f)
        {
            nmsEntity.aA += headDiff * 0.2f;
        }
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity bukkitEntity, boolean sendToItself)
    {
        final Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        final PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(bukkitEntity.getEntityId());
        // sendToItself is passed straight to PacketHelper.sendPacketTo along with the entity's own
        // destroy packet.
        PacketHelper.sendPacketTo(entity, packet, sendToItself);
    }

    @Override
    public void setFlag(Player player, boolean sendToItself)
    {
        EntityHuman entityToTrack = (EntityHuman) ((CraftEntity) player).getHandle();

        PacketPlayOutNamedEntitySpawn playerSpawnPacket = new PacketPlayOutNamedEntitySpawn(entityToTrack);
        // The true argument asks for the full metadata. Spawn is sent before metadata and
        // equipment because both refer to the id the spawn introduces.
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
        // Returns the smaller of the two Spigot tracking ranges for this world.
        return Math.min(worldServer.spigotConfig.playerTrackingRange, worldServer.spigotConfig.monsterTrackingRange);
    }

    @Override
    public Object createMountPacket(Object nmsEntity, int[] entityId)
    {
        // A value that is not an Entity fails this cast with ClassCastException.
        return createMountPacketFor(((Entity) nmsEntity), entityId);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        nmsEntity.setInvisible(true);
    }

    @Override
    public void resetPlayer(Player player)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // Marks the handle invisible and sends the player their own id with air in all six slots.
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
        // Sets the invisible flag to true and straight back to false, then sends the player their
        // real equipment.
        entity.setInvisible(true);
        entity.setInvisible(false);
        PacketHelper.sendRawPacket(player, createEquipmentPacket(player, entity));
    }

    private PacketPlayOutEntityEquipment createEquipmentPacket(Player player, EntityHuman human)
    {
        List<Pair<EnumItemSlot, ItemStack>> list = new ArrayList<>();
        // Armor indices 3 down to 0 map to head, chest, legs and feet, in that order.
        list.add(new Pair<>(EnumItemSlot.HEAD, human.inventory.armor.get(3)));
        list.add(new Pair<>(EnumItemSlot.CHEST, human.inventory.armor.get(2)));
        list.add(new Pair<>(EnumItemSlot.LEGS, human.inventory.armor.get(1)));
        list.add(new Pair<>(EnumItemSlot.FEET, human.inventory.armor.get(0)));
        list.add(new Pair<>(EnumItemSlot.MAINHAND, human.inventory.player.getItemInMainHand()));
        list.add(new Pair<>(EnumItemSlot.OFFHAND, human.inventory.player.getItemInOffHand()));

        return new PacketPlayOutEntityEquipment(player.getEntityId(), list);
    }
}
