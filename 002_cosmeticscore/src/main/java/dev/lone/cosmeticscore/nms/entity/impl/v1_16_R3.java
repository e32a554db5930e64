/*
 * Provides the v1_16_R3 server implementation of the entity helper: it builds and sends attach,
 * mount, equipment and slot packets, and adjusts a player's server-side yaw field. Loading the
 * class runs a static block that reads two DataWatcherObject constants by reflection and builds a
 * shared list of six air equipment pairs, which hideEquipment reuses. The attach and detach
 * methods write entity ids into a fresh PacketDataSerializer buffer and hand it to the packet
 * before sending it to one player or to a whole world. The mount builders pass passenger ids
 * through EntityUtil.computePassengers and record each packet in EntityUtil.mountPackets.
 * updateBodyRotation picks a target from horizontal movement and hands it to updateHeadYaw, which
 * eases and clamps entityPlayer.aA.
 */
package dev.lone.cosmeticscore.nms.entity.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.entity.IEntityUtilNms;
import dev.lone.cosmeticscore.nms.packet.Packets;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Field;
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
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSetSlot;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

@SuppressWarnings("unchecked")
public class v1_16_R3 implements IEntityUtilNms
{
    /**
     * Set once by the static block from a DataWatcherObject field of EntitySlime. If the lookup
     * fails it stays null, because the error is only logged.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    /**
     * Set the same way from EntityPhantom, and also left null on failure.
     */
    static DataWatcherObject phantomSizeWatcher = null;

    /**
     * Six slot-to-air pairs built at class load and shared by every hideEquipment call, so the
     * list is not rebuilt for each packet.
     */
    static List<Pair<EnumItemSlot, ItemStack>> emptyEquipment;

    static
    {
        try
        {
            // findFieldByType picks a field of EntitySlime whose type is DataWatcherObject.
            // getFieldValue then gets a null instance, so the field is read as a static.
            Field dataWatcherField = Nms.findFieldByType(EntitySlime.class, DataWatcherObject.class);
            if (dataWatcherField != null)
            {
                slimeSizeWatcher = (DataWatcherObject) Nms.getFieldValue(dataWatcherField, null);
            }
            else
            {
                // A missing field becomes an exception so that it goes through the same catch and
                // log as a reflection failure. Class initialisation carries on with the watcher
                // left null.
                throw new NullPointerException();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.error("Error getting SIZE field of Slime entity.", e);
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
            ErrorLogger.error("Error getting SIZE field of Phantom entity.", e);
        }

        // One air ItemStack instance is shared by all six pairs below.
        ItemStack airItem = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));
        emptyEquipment = new ArrayList<>();
        emptyEquipment.add(new Pair<>(EnumItemSlot.HEAD, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.CHEST, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.LEGS, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.FEET, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.MAINHAND, airItem));
        emptyEquipment.add(new Pair<>(EnumItemSlot.OFFHAND, airItem));
    }

    /**
     * Only the horizontal change between the two locations counts, and Y is ignored. The chosen
     * target goes to updateHeadYaw, which writes entityPlayer.aA.
     */
    @Override
    public void updateBodyRotation(Player player, Location oldLocation, Location newLocation)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        double distX = newLocation.getX() - oldLocation.getX();
        double distZ = newLocation.getZ() - oldLocation.getZ();
        // This is the squared horizontal distance, so no square root is taken. A step of 0.01 and
        // 0.02 gives 0.0005 and stays under the threshold, while a step of 0.05 and 0.05 gives
        // 0.005 and passes.
        float distanceMoved = (float) (distX * distX + distZ * distZ);
        // Without enough movement the target stays at the current aA.
        float bodyRotationYaw = entityPlayer.aA;
        if (distanceMoved > 0.0025000002F)
        {
            // The target comes from the movement direction through MathHelper.d(distZ, distX), is
            // scaled by 57.295776 and is offset by -90.
            bodyRotationYaw = (float) MathHelper.d(distZ, distX) * 57.295776F - 90.0F;
            float yawDiff = MathHelper.e(MathHelper.g(entityPlayer.yaw) - bodyRotationYaw);

            // The bounds are strict. A yawDiff of 180 flips the target by 180, while exactly 95 or
            // 265 leaves it unchanged.
            if (95.0F < yawDiff && yawDiff < 265.0F)
            {
                bodyRotationYaw -= 180.0F;
            }
        }
        updateHeadYaw(entityPlayer, bodyRotationYaw);
    }

    /**
     * Writes the vehicle id and then the passenger id into a fresh buffer and hands it to the
     * packet. The single packet goes through sendToWorld inside a one-element array.
     */
    @Override
    public void attachForWorld(org.bukkit.World bukkitWorld, int entityPassenger, int entityVehicle)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityVehicle);
        data.writeInt(entityPassenger);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity();
        try
        {
            // The send call sits in the same try, so if an IOException is thrown here it is
            // printed and nothing is sent.
            packetAttached.a(data);
            Packets.sendToWorld(bukkitWorld, new PacketPlayOutAttachEntity[]{packetAttached});
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same buffer layout as attachForWorld, but only the given player receives the
     * packet.
     */
    @Override
    public void attachForPlayer(Player player, int entityPassenger, int entityVehicle)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityVehicle);
        data.writeInt(entityPassenger);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity();
        try
        {
            packetAttached.a(data);
            Packets.sendToPlayer(player, packetAttached);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void detachForPlayer(Player player, int entityPassenger)
    {
        // The buffer holds the passenger id followed by 0.
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityPassenger);
        data.writeInt(0);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity();
        try
        {
            packetAttached.a(data);
            Packets.sendToPlayer(player, packetAttached);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same buffer as detachForPlayer but sends it to every viewer in the world through
     * sendToWorld.
     */
    @Override
    public void detachForWorld(World bukkitWorld, int entityPassenger)
    {
        PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
        data.writeInt(entityPassenger);
        data.writeInt(0);

        PacketPlayOutAttachEntity packetAttached = new PacketPlayOutAttachEntity();
        try
        {
            packetAttached.a(data);
            Packets.sendToWorld(bukkitWorld, new PacketPlayOutAttachEntity[]{packetAttached});
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a mount packet for one passenger but does not send it, so delivery is left to the
     * caller.
     */
    public PacketPlayOutMount createMountPacket(boolean mounting, int vehicleId, int passengerId)
    {
        // The single passenger is wrapped in an array and passed with the mounting flag. The
        // packet carries the list computePassengers returns, not passengerId itself.
        int[] passengerList = EntityUtil.computePassengers(vehicleId, new int[]{passengerId}, mounting);
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.d(vehicleId);
        mdts.a(passengerList);
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try
        {
            mount.a(mdts);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Every packet built here is added to the shared EntityUtil.mountPackets collection before
        // it is returned.
        EntityUtil.mountPackets.add(mount);
        return mount;
    }

    /**
     * Varargs form that takes the NMS vehicle entity and any number of passenger ids. Otherwise it
     * follows the same steps as createMountPacket.
     */
    public PacketPlayOutMount createMountForEntity(boolean mounting, net.minecraft.server.v1_16_R3.Entity vehicle,
                                                   int... passengerId)
    {
        int[] passengerList = EntityUtil.computePassengers(vehicle.getId(), passengerId, mounting);
        PacketDataSerializer mdts = new PacketDataSerializer(Unpooled.buffer());
        mdts.d(vehicle.getId());
        mdts.a(passengerList);
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try
        {
            mount.a(mdts);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        EntityUtil.mountPackets.add(mount);
        return mount;
    }

    /**
     * Sends one equipment pair describing entity to player alone, so other viewers keep what they
     * already see.
     */
    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity,
                              org.bukkit.inventory.ItemStack itemStack, EquipmentSlot slot)
    {
        // Each Bukkit EquipmentSlot maps to the EnumItemSlot with the matching name.
        EnumItemSlot nmsSlot = null;
        switch (slot)
        {
            case HAND:
                nmsSlot = EnumItemSlot.MAINHAND;
                break;
            case OFF_HAND:
                nmsSlot = EnumItemSlot.OFFHAND;
                break;
            case FEET:
                nmsSlot = EnumItemSlot.FEET;
                break;
            case LEGS:
                nmsSlot = EnumItemSlot.LEGS;
                break;
            case CHEST:
                nmsSlot = EnumItemSlot.CHEST;
                break;
            case HEAD:
                nmsSlot = EnumItemSlot.HEAD;
                break;
        }
        // List.of gives an immutable single-entry list, and the item is converted with
        // CraftItemStack.asNMSCopy.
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
        // nmsSlot is passed straight through as the slot index. The window id is looked up for
        // each player through Packets.instance().
        PacketPlayOutSetSlot ps = new PacketPlayOutSetSlot(Packets.instance().getWindowId(player), nmsSlot, CraftItemStack.asNMSCopy(newSlot));
        Packets.sendToPlayer(player, ps);
    }

    /**
     * Writes entityPlayer.aA in three steps: ease it toward the target, pin it relative to yaw,
     * then nudge it when the offset is large.
     */
    private void updateHeadYaw(EntityPlayer entityPlayer, float bodyRotationYaw)
    {
        float yawDiff = MathHelper.g(bodyRotationYaw - entityPlayer.aA);
        // aA moves by 30% of the gap, so a gap that g reports as 40 adds 12.
        entityPlayer.aA += yawDiff * 0.3F;

        float vYawDiff = MathHelper.g(entityPlayer.yaw - entityPlayer.aA);
        // Clamps vYawDiff to the range -75 to 75. The next line then sets aA exactly vYawDiff away
        // from yaw, which keeps it within 75 of yaw before the nudge.
        if (vYawDiff < -75.0F) vYawDiff = -75.0F;
        if (vYawDiff >= 75.0F) vYawDiff = 75.0F;

        entityPlayer.aA = entityPlayer.yaw - vYawDiff;
        // Applies only when the absolute value of vYawDiff is above 50. With vYawDiff at 75, aA
        // becomes yaw - 75 + 15, which is yaw - 60.
        if (vYawDiff * vYawDiff > 2500.0F)
        {
            entityPlayer.aA += vYawDiff * 0.2F;
        }
    }

    @Override
    public int getTrackingRange(World bukkitWorld)
    {
        WorldServer serverWorld = ((CraftWorld) bukkitWorld).getHandle();
        // Returns the smaller of the world's Spigot player and monster tracking ranges, so 48 and
        // 32 give 32.
        return Math.min(serverWorld.spigotConfig.playerTrackingRange, serverWorld.spigotConfig.monsterTrackingRange);
    }

    /**
     * Sets the server-side invisible flag, then sends the shared all-air list under the player's
     * own entity id to that same player.
     */
    @Override
    public void hideEquipment(Player player)
    {
        EntityHuman nmsEntity = (EntityHuman) ((CraftEntity) player).getHandle();
        nmsEntity.setInvisible(true);
        Packets.sendToPlayer(player, new PacketPlayOutEntityEquipment(player.getEntityId(), emptyEquipment));
    }

    @Override
    public void refreshEquipment(Player player)
    {
        EntityHuman nmsEntity = (EntityHuman) ((CraftEntity) player).getHandle();
        // Setting true and then false leaves the flag cleared, which undoes the setInvisible(true)
        // in hideEquipment.
        nmsEntity.setInvisible(true);
        nmsEntity.setInvisible(false);
        Packets.sendToPlayer(player, buildEquipmentPacket(player, nmsEntity));
    }

    /**
     * Reads the current armor and hand items and lists them in the same slot order as
     * emptyEquipment.
     */
    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player player, EntityHuman nmsEntityHuman)
    {
        List<Pair<EnumItemSlot, ItemStack>> equipment = new ArrayList<>(); //Preparar el paquete para equipar ítems
        // Armor indices run from FEET at 0 to HEAD at 3, so they are read in reverse.
        equipment.add(new Pair<>(EnumItemSlot.HEAD, nmsEntityHuman.inventory.armor.get(3)));
        equipment.add(new Pair<>(EnumItemSlot.CHEST, nmsEntityHuman.inventory.armor.get(2)));
        equipment.add(new Pair<>(EnumItemSlot.LEGS, nmsEntityHuman.inventory.armor.get(1)));
        equipment.add(new Pair<>(EnumItemSlot.FEET, nmsEntityHuman.inventory.armor.get(0)));
        equipment.add(new Pair<>(EnumItemSlot.MAINHAND, nmsEntityHuman.inventory.player.getItemInMainHand()));
        equipment.add(new Pair<>(EnumItemSlot.OFFHAND, nmsEntityHuman.inventory.player.getItemInOffHand()));

        return new PacketPlayOutEntityEquipment(player.getEntityId(), equipment);
    }

    /**
     * Bridges untyped callers. vehicle must be an NMS Entity, or the cast throws
     * ClassCastException.
     */
    @Override
    public Object createMountForObject(boolean mounting, Object vehicle, int[] passengerId)
    {
        return createMountForEntity(mounting, (Entity) vehicle, passengerId);
    }

    /**
     * Delegates to createMountPacket, so this packet is also recorded in EntityUtil.mountPackets.
     */
    @Override
    public Object createMountById(boolean mounting, int vehicleEntityId, int passengerEntityId)
    {
        return createMountPacket(mounting, vehicleEntityId, passengerEntityId);
    }
}
