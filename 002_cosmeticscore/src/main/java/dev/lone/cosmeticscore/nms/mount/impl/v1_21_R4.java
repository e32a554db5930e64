/*
 * Implements the NmsPacketHandler operations for craftbukkit classes in the v1_21_R4 package,
 * using the v1_21_R3 packet factories to build attach and mount packets. Ids are written into a
 * PacketDataSerializer and handed to those factories, and mount packets are recorded in
 * PacketManager.ignoredPackets before being returned. Other packets are built directly and sent
 * through PacketHelper, either to one player, to a world, or through sendPacketTo with a boolean
 * flag. The static airItem and emptyEquipment form an all-air equipment list, set up at class load
 * and sent by resetPlayer.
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
import org.bukkit.craftbukkit.v1_21_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R4.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_21_R4
implements NmsPacketHandler {
    /**
     * Field initializers run before the static block at the end of the class, so airItem already
     * exists when that block fills emptyEquipment.
     */
    static net.minecraft.world.item.ItemStack airItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
    static List emptyEquipment = new ArrayList();

    @Override
    public void sendMove(Player player2, Location locationFrom, Location locationTo) {
        EntityPlayer entityPlayer = ((CraftPlayer)player2).getHandle();
        double d0 = locationTo.getX() - locationFrom.getX();
        double d1 = locationTo.getZ() - locationFrom.getZ();
        // Squared horizontal distance, with Y ignored. Example: a move of 0.03 in x and 0.04 in z
        // gives 0.0025, which is not above the threshold, so yaw stays at the current aV.
        float f = (float)(d0 * d0 + d1 * d1);
        float yaw = entityPlayer.aV;
        if (f > 0.0025000002f) {
            // The angle from MathHelper.d is multiplied by 57.295776, the degrees in one radian,
            // and shifted by -90.
            float targetYaw = (float)MathHelper.d((double)d1, (double)d0) * 57.295776f - 90.0f;
            // Example: a diff of 180 picks targetYaw - 180, while a diff of 40 or 300 keeps
            // targetYaw.
            float diff = MathHelper.e((float)(MathHelper.h((float)entityPlayer.dL()) - targetYaw));
            // Moving backwards: face opposite to the movement direction
            yaw = 95.0f < diff && diff < 265.0f ? targetYaw - 180.0f : targetYaw;
        }
        // rotateHead writes the result into aV; no packet is built here.
        this.rotateHead(entityPlayer, yaw);
    }

    @Override
    public void sendAttachToWorld(World world, int vehicleId, int entityId) {
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        // entityId is written before vehicleId. The clearEffect methods put the seat id in that
        // first position and 0 in the second.
        packetDataSerializer.q(entityId);
        packetDataSerializer.q(vehicleId);
        PacketHelper.sendToWorld(world, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R3.toAttachEntityPacket((PacketDataSerializer) packetDataSerializer));
    }

    @Override
    public void sendAttach(Player player, int vehicleId, int entityId) {
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.q(entityId);
        packetDataSerializer.q(vehicleId);
        PacketHelper.sendRawPacket(player, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R3.toAttachEntityPacket((PacketDataSerializer) packetDataSerializer));
    }

    @Override
    public void clearEffectFor(Player player2, int seatEntityId) {
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.q(seatEntityId);
        packetDataSerializer.q(0);
        PacketHelper.sendRawPacket(player2, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R3.toAttachEntityPacket((PacketDataSerializer) packetDataSerializer));
    }

    @Override
    public void clearEffectInWorld(World world, int seatEntityId) {
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.q(seatEntityId);
        packetDataSerializer.q(0);
        PacketHelper.sendToWorld(world, dev.lone.cosmeticscore.nms.packet.impl.v1_21_R3.toAttachEntityPacket((PacketDataSerializer) packetDataSerializer));
    }

    public PacketPlayOutMount createMountFromIds(boolean staticMount, int vehicle, int passenger) {
        // PacketManager.mergePassengers merges the single passenger for this vehicle, with
        // staticMount passed through. The buffer then holds the vehicle id written by c, followed
        // by the array written by a.
        int[] passengersArray = PacketManager.mergePassengers(vehicle, new int[]{passenger}, staticMount);
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.c(vehicle);
        packetDataSerializer.a(passengersArray);
        PacketPlayOutMount result = (PacketPlayOutMount)dev.lone.cosmeticscore.nms.packet.impl.v1_21_R3.toMountPacket((PacketDataSerializer)packetDataSerializer);
        // Recorded in PacketManager.ignoredPackets before it is returned, so every packet from
        // this method is already in that collection.
        PacketManager.ignoredPackets.add(result);
        return result;
    }

    public PacketPlayOutMount createEntityMountPacket(boolean staticMount, Entity vehicle, int ... entities) {
        // Same steps as createMountFromIds, but for any number of passengers, with the vehicle id
        // taken from vehicle.ao().
        int[] passengersArray = PacketManager.mergePassengers(vehicle.ao(), entities, staticMount);
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
        packetDataSerializer.c(vehicle.ao());
        packetDataSerializer.a(passengersArray);
        PacketPlayOutMount result = (PacketPlayOutMount)dev.lone.cosmeticscore.nms.packet.impl.v1_21_R3.toMountPacket((PacketDataSerializer)packetDataSerializer);
        PacketManager.ignoredPackets.add(result);
        return result;
    }

    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity, ItemStack itemStack, EquipmentSlot slot) {
        EnumItemSlot nmsSlot = null;
        // A slot not listed here leaves nmsSlot null, which is then put into the pair. HEAD is the
        // last case, so it needs no break.
        switch (slot) {
            case HAND: {
                nmsSlot = EnumItemSlot.a;
                break;
            }
            case OFF_HAND: {
                nmsSlot = EnumItemSlot.b;
                break;
            }
            case FEET: {
                nmsSlot = EnumItemSlot.c;
                break;
            }
            case LEGS: {
                nmsSlot = EnumItemSlot.d;
                break;
            }
            case CHEST: {
                nmsSlot = EnumItemSlot.e;
                break;
            }
            case HEAD: {
                nmsSlot = EnumItemSlot.f;
            }
        }
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(entity.getEntityId(), List.of(new Pair(nmsSlot, CraftItemStack.asNMSCopy(itemStack)))));
    }

    @Override
    public void sendItemSlot(Player player2, ItemStack itemStack, int hotbarSlot) {
        // The container id comes from PacketHelper's handler through getContainerId, and the state
        // id is always 0. hotbarSlot is used as the slot index without conversion.
        PacketHelper.sendRawPacket(player2, new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(player2), 0, hotbarSlot, CraftItemStack.asNMSCopy(itemStack)));
    }

    // Eases the body rotation towards the given yaw, keeping it within 75 degrees of the head rotation
    private void rotateHead(EntityPlayer entityPlayer, float yaw) {
        float f2 = MathHelper.h((float)(yaw - entityPlayer.aV));
        // Each call moves aV 30% of the way toward the value from MathHelper.h.
        entityPlayer.aV += f2 * 0.3f;
        // Example: if f3 is -90 it is raised to -75 and aV becomes dL() + 75; since 5625 exceeds
        // 2500, aV then shifts by -15 and ends at dL() + 60.
        float f3 = MathHelper.h((float)(entityPlayer.dL() - entityPlayer.aV));
        if (f3 < -75.0f) {
            f3 = -75.0f;
        }
        if (f3 >= 75.0f) {
            f3 = 75.0f;
        }
        entityPlayer.aV = entityPlayer.dL() - f3;
        if (f3 * f3 > 2500.0f) {
            entityPlayer.aV += f3 * 0.2f;
        }
    }

    @Override
    public int getTrackingRange(World world) {
        WorldServer nmsWorld = ((CraftWorld)world).getHandle();
        // Takes the smaller of the two spigot ranges; for example, 64 and 48 give 48.
        return Math.min(nmsWorld.spigotConfig.playerTrackingRange, nmsWorld.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void resetPlayer(Player player2) {
        EntityHuman entityHuman = (EntityHuman)((CraftEntity)player2).getHandle();
        // k(true) is set on the handle first. The shared all-air list then goes only to this
        // player's own client.
        entityHuman.k(true);
        PacketHelper.sendRawPacket(player2, new PacketPlayOutEntityEquipment(player2.getEntityId(), emptyEquipment));
    }

    @Override
    public void refreshPlayer(Player player2) {
        EntityHuman entityHuman = (EntityHuman)((CraftEntity)player2).getHandle();
        // k ends at false after first being set true. The player's own client then gets its actual
        // equipment.
        entityHuman.k(true);
        entityHuman.k(false);
        PacketHelper.sendRawPacket(player2, this.buildEquipmentPacket(player2, entityHuman));
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity entity, boolean isRemove) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        // The destroy packet carries the entity's own id, and isRemove goes straight to
        // sendPacketTo.
        PacketHelper.sendPacketTo(((CraftEntity)entity).getHandle(), packet, isRemove);
    }

    @Override
    public void setFlag(Player player2, boolean enabled) {
        EntityHuman entityHuman = (EntityHuman)((CraftEntity)player2).getHandle();
        // Spawn, full metadata and equipment of the player, to the players tracking it.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entityHuman.ao(), entityHuman.cG(), entityHuman.dt().d, entityHuman.dt().e, entityHuman.dt().f,
                entityHuman.dN(), entityHuman.dL(), entityHuman.an(), 0, entityHuman.dy(), entityHuman.aX);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityHuman.ao(), entityHuman.ar().c());
        // Spawn is sent before metadata and equipment so both refer to an entity the receivers
        // already have; each send gets the same enabled flag.
        PacketHelper.sendPacketTo(entityHuman, spawnPacket, enabled);
        PacketHelper.sendPacketTo(entityHuman, metadataPacket, enabled);
        PacketHelper.sendPacketTo(entityHuman, this.buildEquipmentPacket(player2, entityHuman), enabled);
    }

    /**
     * hideEntity and showEntity only set k on the handle to true or false; neither sends a packet.
     */
    @Override
    public void hideEntity(org.bukkit.entity.Entity entity) {
        ((CraftEntity)entity).getHandle().k(true);
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity) {
        ((CraftEntity)entity).getHandle().k(false);
    }

    public void sendPlayerInfoTo(Player target, Player viewer) {
        // The info entry describing target goes only to the viewer's client.
        PacketHelper.sendRawPacket(viewer, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing((EntityPlayer)((CraftPlayer)target).getHandle(), (boolean)true));
    }

    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player bukkitPlayer, EntityHuman entityHuman) {
        // Uses the same slot order as emptyEquipment. The armor slots are read with
        // gj().k.a(slot), and the two hand slots come from gj().h.
        ArrayList equipment = new ArrayList<Pair>();
        equipment.add(new Pair(EnumItemSlot.f, entityHuman.gj().k.a(EnumItemSlot.f)));
        equipment.add(new Pair(EnumItemSlot.e, entityHuman.gj().k.a(EnumItemSlot.e)));
        equipment.add(new Pair(EnumItemSlot.d, entityHuman.gj().k.a(EnumItemSlot.d)));
        equipment.add(new Pair(EnumItemSlot.c, entityHuman.gj().k.a(EnumItemSlot.c)));
        equipment.add(new Pair(EnumItemSlot.a, entityHuman.gj().h.fb()));
        equipment.add(new Pair(EnumItemSlot.b, entityHuman.gj().h.fc()));
        return new PacketPlayOutEntityEquipment(bukkitPlayer.getEntityId(), equipment);
    }

    @Override
    public Object createMountPacket(Object vehicle, int[] entities) {
        // vehicle must be an NMS Entity for this cast, and staticMount is always true on this
        // path.
        return this.createEntityMountPacket(true, (Entity)vehicle, entities);
    }

    @Override
    public Object sendIntPacket(boolean staticMount, int vehicle, int entity) {
        // Both sendIntPacket overloads return the packet without sending it; the two-argument one
        // fixes staticMount to false.
        return this.createMountFromIds(staticMount, vehicle, entity);
    }

    @Override
    public Object sendIntPacket(int vehicle, int entity) {
        return this.createMountFromIds(false, vehicle, entity);
    }

    // Every equipment slot set to an empty item
    static {
        // Static initializers run in textual order, so this block runs after airItem is set, and
        // all six pairs share that one air stack.
        emptyEquipment.add(new Pair((Object)EnumItemSlot.f, (Object)airItem));
        emptyEquipment.add(new Pair((Object)EnumItemSlot.e, (Object)airItem));
        emptyEquipment.add(new Pair((Object)EnumItemSlot.d, (Object)airItem));
        emptyEquipment.add(new Pair((Object)EnumItemSlot.c, (Object)airItem));
        emptyEquipment.add(new Pair((Object)EnumItemSlot.a, (Object)airItem));
        emptyEquipment.add(new Pair((Object)EnumItemSlot.b, (Object)airItem));
    }
}
