/*
 * Provides the v1_17_R1 server implementation of the entity helper: it sends attach, detach,
 * equipment and slot packets, builds mount packets, and adjusts the player's aX yaw field. A
 * static block reads two DataWatcherObject constants by reflection and prepares a shared six-pair
 * air equipment list that hideEquipment sends. Attach and detach methods write ints into a
 * PacketDataSerializer and pass it straight to the packet constructor. Mount builders run
 * passenger ids through EntityUtil.computePassengers and store every packet in
 * EntityUtil.mountPackets. updateBodyRotation derives a target from horizontal movement and calls
 * updateHeadYaw to ease and clamp aX.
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
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

@SuppressWarnings("unchecked")
public class v1_17_R1 implements IEntityUtilNms
{
    /**
     * Stays null if the static lookup fails, because that failure is logged and not rethrown.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;

    /**
     * Built once at class load. Every hideEquipment call sends this same list instance.
     */
    static List<Pair<EnumItemSlot, ItemStack>> emptyEquipment;

    static
    {
        try
        {
            // getFieldValue is later called with a null instance, so the found field is read as a
            // static.
            Field dataWatcherField = Nms.findFieldByType(EntitySlime.class, DataWatcherObject.class);
            if (dataWatcherField != null)
            {
                slimeSizeWatcher = (DataWatcherObject) Nms.getFieldValue(dataWatcherField, null);
            }
            else
            {
                // Sends a missing field into the catch below so that both failure kinds share one
                // log path.
                throw new NullPointerException();
            }
        }
        catch (Exception e)
        {
            // The message and the stack trace are reported separately, and initialisation
            // continues.
            ErrorLogger.error("Error getting SIZE field of Slime entity.");
            e.printStackTrace();
        }

        try
        {
            Field dataWatcherField = Nms.findFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (dataWatcherField != null)
            {
                phantomSizeWatcher = (DataWatcherObject) Nms.getFieldValue(dataWatcherField, null);
            }
            else
            {
                throw new NullPointerException();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.error("Error getting SIZE field of Phantom entity.");
            e.printStackTrace();
        }

        // All six pairs hold one shared air stack.
        ItemStack airItem = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));
        emptyEquipment = new ArrayList<>();
        // The slot order f, e, d, c, a, b matches buildEquipmentPacket, so hiding and refreshing
        // cover the same six slots.
        emptyEquipment.add(new Pair<>(EnumItemSlot.f, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.e, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.d, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.c, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.a, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.b, airItem));
    }

    /**
     * Ignores vertical movement. The target is aX unchanged unless the player moved far enough
     * horizontally.
     */
    @Override
    public void updateBodyRotation(Player player, Location oldLocation, Location newLocation)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        double distX = newLocation.getX() - oldLocation.getX();
        double distZ = newLocation.getZ() - oldLocation.getZ();
        // Squared XZ distance, so no square root is taken. A move of 0.05 on each axis gives 0.005
        // and passes the threshold, while 0.01 and 0.02 give 0.0005 and do not.
        float distanceMoved = (float) (distX * distX + distZ * distZ);
        float bodyRotationYaw = entityPlayer.aX;
        if (distanceMoved > 0.0025000002F)
        {
            // MathHelper.d gets distZ before distX. Its result is scaled by 57.295776 and shifted
            // by -90.
            bodyRotationYaw = (float) MathHelper.d(distZ, distX) * 57.295776F - 90.0F;
            float yawDiff = MathHelper.e(MathHelper.g(entityPlayer.getYRot()) - bodyRotationYaw);

            // The range is open at both ends. A yawDiff of 180 flips the target by 180, but 95 or
            // 265 does not.
            if (95.0F < yawDiff && yawDiff < 265.0F)
            {
                bodyRotationYaw -= 180.0F;
            }
        }
        updateHeadYaw(entityPlayer, bodyRotationYaw);
    }

    /**
     * Writes the vehicle id and then the passenger id, and the serializer goes into the packet
     * constructor, so no checked exception needs handling here.
     */
    @Override
    public void attachForWorld(org.bukkit.World bukkitWorld, int entityPassenger, int entityVehicle)
    {
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.writeInt(entityVehicle);
        mdts.writeInt(entityPassenger);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity(mdts);
        Packets.sendToWorld(bukkitWorld, new PacketPlayOutAttachEntity[]{packetAttached});
    }

    /**
     * Same layout as attachForWorld, delivered to one player only.
     */
    @Override
    public void attachForPlayer(Player player, int entityPassenger, int entityVehicle)
    {
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.writeInt(entityVehicle);
        mdts.writeInt(entityPassenger);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity(mdts);
        Packets.sendToPlayer(player, packetAttached);
    }

    @Override
    public void detachForPlayer(Player player, int entityPassenger)
    {
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.writeInt(entityPassenger);
        // The second int written here is 0, after the passenger id.
        mdts.writeInt(0);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity(mdts);
        Packets.sendToPlayer(player, packetAttached);
    }

    /**
     * Sends the same packet as detachForPlayer to the whole world.
     */
    @Override
    public void detachForWorld(World bukkitWorld, int entityPassenger)
    {
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.writeInt(entityPassenger);
        mdts.writeInt(0);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity(mdts);
        Packets.sendToWorld(bukkitWorld, new PacketPlayOutAttachEntity[]{packetAttached});
    }

    /**
     * Returns an unsent mount packet for a single passenger.
     */
    public PacketPlayOutMount createMountPacket(boolean mounting, int vehicleId, int passengerId)
    {
        // The packet carries the list computed from the mounting flag, not the raw passengerId.
        int[] passengerList = EntityUtil.computePassengers(vehicleId, new int[]{passengerId}, mounting);
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.d(vehicleId);
        mdts.a(passengerList);
        PacketPlayOutMount mount = new PacketPlayOutMount(mdts);
        // Each built packet is also recorded in the shared EntityUtil.mountPackets collection.
        EntityUtil.mountPackets.add(mount);
        return mount;
    }

    /**
     * Varargs version that reads the id from an NMS vehicle entity.
     */
    public PacketPlayOutMount createMountForEntity(boolean mounting, Entity vehicle, int... passengerId)
    {
        int[] passengerList = EntityUtil.computePassengers(vehicle.getId(), passengerId, mounting);
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.d(vehicle.getId());
        mdts.a(passengerList);
        PacketPlayOutMount mount = new PacketPlayOutMount(mdts);
        EntityUtil.mountPackets.add(mount);
        return mount;
    }

    /**
     * Only player receives this packet about entity.
     */
    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity,
                              org.bukkit.inventory.ItemStack itemStack, EquipmentSlot slot)
    {
        // Converts the Bukkit slot to the EnumItemSlot constant used by emptyEquipment for that
        // position.
        EnumItemSlot nmsSlot = null;
        switch (slot)
        {
            case HAND:
                nmsSlot = EnumItemSlot.a;
                break;
            case OFF_HAND:
                nmsSlot = EnumItemSlot.b;
                break;
            case FEET:
                nmsSlot = EnumItemSlot.c;
                break;
            case LEGS:
                nmsSlot = EnumItemSlot.d;
                break;
            case CHEST:
                nmsSlot = EnumItemSlot.e;
                break;
            case HEAD:
                nmsSlot = EnumItemSlot.f;
                break;
        }
        Packets.sendToPlayer(player,
                new PacketPlayOutEntityEquipment(
                        entity.getEntityId(),
                        List.of(new Pair<>(nmsSlot, CraftItemStack.asNMSCopy(itemStack)))
                )
        );
    }

    @Override
    public void sendSlot(Player player, org.bukkit.inventory.ItemStack newSlot, int nmsSlot)
    {
        // The window id is fetched for each player, and the Bukkit item is copied into an NMS
        // stack with asNMSCopy.
        PacketPlayOutSetSlot ps = new PacketPlayOutSetSlot(
                Packets.instance().getWindowId(player),
                0, // state id
                nmsSlot, // slot index
                CraftItemStack.asNMSCopy(newSlot)
        );
        Packets.sendToPlayer(player, ps);
    }

    /**
     * Updates aX in three steps: move it 30% toward the target, place it within 75 of getYRot(),
     * then pull it 20% closer when the offset is above 50.
     */
    private void updateHeadYaw(EntityPlayer entityPlayer, float bodyRotationYaw)
    {
        float yawDiff = MathHelper.g(bodyRotationYaw - entityPlayer.aX);
        // Example: a gap that g reports as -20 changes aX by -6.
        entityPlayer.aX += yawDiff * 0.3F;

        float vYawDiff = MathHelper.g(entityPlayer.getYRot() - entityPlayer.aX);
        if (vYawDiff < -75.0F) vYawDiff = -75.0F;
        // At exactly 75 the value is unchanged. Above 75 it is clamped down to 75.
        if (vYawDiff >= 75.0F) vYawDiff = 75.0F;

        // aX is now exactly vYawDiff away from the current Y rotation.
        entityPlayer.aX = entityPlayer.getYRot() - vYawDiff;
        // 2500 is 50 squared. With vYawDiff at -60, aX ends at getYRot() + 60 - 12, which is
        // getYRot() + 48.
        if (vYawDiff * vYawDiff > 2500.0F)
        {
            entityPlayer.aX += vYawDiff * 0.2F;
        }
    }

    @Override
    public int getTrackingRange(World bukkitWorld)
    {
        WorldServer serverWorld = ((CraftWorld) bukkitWorld).getHandle();
        // Takes the smaller of the two Spigot ranges, so 64 and 48 give 48.
        return Math.min(serverWorld.spigotConfig.playerTrackingRange, serverWorld.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void hideEquipment(Player player)
    {
        EntityHuman nmsEntity = (EntityHuman) ((CraftEntity) player).getHandle();
        nmsEntity.setInvisible(true);
        // The packet uses the player's own entity id and goes only to that player.
        Packets.sendToPlayer(player, new PacketPlayOutEntityEquipment(player.getEntityId(), emptyEquipment));
    }

    @Override
    public void refreshEquipment(Player player)
    {
        EntityHuman nmsEntity = (EntityHuman) ((CraftEntity) player).getHandle();
        // The flag ends up false, which reverses the true set in hideEquipment.
        nmsEntity.setInvisible(true);
        nmsEntity.setInvisible(false);
        Packets.sendToPlayer(player, buildEquipmentPacket(player, nmsEntity));
    }

    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player player, EntityHuman nmsEntityHuman)
    {
        // Pairs live inventory items with slots so that they match the order of emptyEquipment.
        List<Pair<EnumItemSlot, ItemStack>> equipment = new ArrayList<>(); //Preparar el paquete para equipar ítems
        // Inventory indices 3 down to 0 are read in turn, matching emptyEquipment's f, e, d, c
        // order.
        equipment.add(new Pair<>(EnumItemSlot.f, nmsEntityHuman.getInventory().e(3)));
        equipment.add(new Pair<>(EnumItemSlot.e, nmsEntityHuman.getInventory().e(2)));
        equipment.add(new Pair<>(EnumItemSlot.d, nmsEntityHuman.getInventory().e(1)));
        equipment.add(new Pair<>(EnumItemSlot.c, nmsEntityHuman.getInventory().e(0)));
        // Hand items come from the Bukkit player reached through the inventory's l field.
        equipment.add(new Pair<>(EnumItemSlot.a, nmsEntityHuman.getInventory().l.getItemInMainHand()));
        equipment.add(new Pair<>(EnumItemSlot.b, nmsEntityHuman.getInventory().l.getItemInOffHand()));

        return new PacketPlayOutEntityEquipment(player.getEntityId(), equipment);
    }

    /**
     * The cast throws ClassCastException if vehicle is not an NMS Entity.
     */
    @Override
    public Object createMountForObject(boolean mounting, Object vehicle, int[] passengerId)
    {
        return createMountForEntity(mounting, (Entity) vehicle, passengerId);
    }

    /**
     * Delegates to createMountPacket, which records the packet in EntityUtil.mountPackets.
     */
    @Override
    public Object createMountById(boolean mounting, int vehicleEntityId, int passengerEntityId)
    {
        return createMountPacket(mounting, vehicleEntityId, passengerEntityId);
    }
}
