/*
 * Builds NMS packets by hand for the v1_20_R3 server internals and sends them through PacketHelper
 * to one player, a whole world or an entity's trackers. Attach and mount packets are written into
 * a PacketDataSerializer over a Netty buffer and parsed back by the packet constructors, so write
 * order decides the contents. Mount state lives in PacketManager: mountPassengers merges riders
 * into the per-vehicle array in entityPassengers and registers its packet in ignoredPackets, and
 * sendIntPacket removes that vehicle's entry. Static initialization runs top to bottom: the
 * reflective slime and phantom watcher lookups, then airStack, then the emptyEquipment block that
 * reads it.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.IntArrays;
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
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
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

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class v1_20_R3 implements NmsPacketHandler
{
    /**
     * Read by type from EntitySlime in the static block below; left null, with the error logged,
     * if no field is found or reading it fails.
     */
    static DataWatcherObject<Integer> slimeSizeWatcher = null;
    static DataWatcherObject<Integer> phantomSizeWatcher = null;

    static
    {
        try
        {
            @SuppressWarnings("unchecked")
            Field slimeSizeWatcherField = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            if (slimeSizeWatcherField == null)
            {
                // Forces the missing-field case into the catch so it is logged through Log.error
                // with the exception, and phantomSizeWatcher's lookup still runs afterwards.
                throw new NullPointerException();
            }
            slimeSizeWatcher = (DataWatcherObject<Integer>) ReflectionUtils.getFieldValue(slimeSizeWatcherField, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.", e);
        }

        try
        {
            @SuppressWarnings("unchecked")
            Field phantomSizeWatcherField = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (phantomSizeWatcherField == null)
            {
                throw new NullPointerException();
            }
            phantomSizeWatcher = (DataWatcherObject<Integer>) ReflectionUtils.getFieldValue(phantomSizeWatcherField, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Phantom entity.", e);
        }
    }

    @Override
    public void sendMove(Player player, Location oldLoc, Location newLoc)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        // Only X and Z count; a squared distance above 0.0025000002, about 0.05 blocks, picks a
        // new target angle, and anything smaller passes the current aU on as the target.
        double xDiff = newLoc.getX() - oldLoc.getX();
        double zDiff = newLoc.getZ() - oldLoc.getZ();
        final float yaw;
        if ((float) ((xDiff * xDiff) + (zDiff * zDiff)) > 0.0025000002f)
        {
            yaw = (float) MathHelper.d(zDiff, xDiff) * 57.295776f - 90.0f; //57,295776 = 180/PI : opposite of PI/180=0.017453292
            final float wrappedYaw = MathHelper.g(ep.dC());
            final float yawDelta = MathHelper.e(wrappedYaw - yaw);
            // A yawDelta strictly between 95 and 265 sends the target turned by 180: for yawDelta
            // 180 smoothHeadYaw gets yaw - 180, for 90 or 270 it gets yaw.
            if (95.0f < yawDelta && yawDelta < 265.0f)
            {
                smoothHeadYaw(ep, yaw - 180);
            } else
            {
                smoothHeadYaw(ep, yaw);
            }
        } else
        {
            yaw = ep.aU;
            smoothHeadYaw(ep, yaw);
        }
    }


    @Override
    public void sendAttachToWorld(World world, int vehicle_id, int link_id)
    {
        // The attach packet parses this buffer, so link_id is written before vehicle_id; swapping
        // the lines swaps the two ids in the packet.
        PacketDataSerializer serializer2 = new PacketDataSerializer(Unpooled.buffer());
        serializer2.p(link_id);
        serializer2.p(vehicle_id);
        PacketHelper.sendToWorld(world, new PacketPlayOutAttachEntity(serializer2));
    }

    @Override
    public void sendAttach(Player receiver, int vehicle_id, int link_id)
    {
        PacketDataSerializer serializer2 = new PacketDataSerializer(Unpooled.buffer());
        serializer2.p(link_id);
        serializer2.p(vehicle_id);
        PacketHelper.sendRawPacket(receiver, new PacketPlayOutAttachEntity(serializer2));
    }

    @Override
    public void clearEffectFor(Player receiver, int vehicle_id)
    {
        PacketDataSerializer serializer2 = new PacketDataSerializer(Unpooled.buffer());
        serializer2.p(vehicle_id);
        // vehicle_id takes the first position, where sendAttach writes link_id, and 0 fills the
        // second.
        serializer2.p(0);
        PacketHelper.sendRawPacket(receiver, new PacketPlayOutAttachEntity(serializer2));
    }

    @Override
    public void clearEffectInWorld(World world, int vehicle_id)
    {
        PacketDataSerializer serializer2 = new PacketDataSerializer(Unpooled.buffer());
        serializer2.p(vehicle_id);
        serializer2.p(0);
        PacketHelper.sendToWorld(world, new PacketPlayOutAttachEntity(serializer2));
    }

    @Override
    public PacketPlayOutMount sendIntPacket(int vehicle_id, int passanger_id)
    {
        int[] passengers = new int[]{passanger_id};

        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.c(vehicle_id);
        serializer.a(passengers);
        PacketPlayOutMount playOutMount = new PacketPlayOutMount(serializer);
        // Dropping the stored array means the next mountPassengers for this vehicle starts with no
        // earlier riders.
        PacketManager.entityPassengers.remove(vehicle_id);
        return playOutMount;
    }

    public PacketPlayOutMount mountPassengers(Entity vehicle, int... passengers)
    {
        // ArrayUtils.addAll builds a new array, copying passengers alone when the lookup yields
        // null, so reassigning the parameter leaves the caller's array untouched. Example: stored
        // {3} and arguments {3, 8} give {3, 3, 8} before IntArrays.distinct.
        passengers = IntArrays.distinct(ArrayUtils.addAll(
                PacketManager.entityPassengers.get(vehicle.aj()),
                passengers
        ));

        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        serializer.c(vehicle.aj());
        serializer.a(passengers);
        PacketPlayOutMount playOutMount = new PacketPlayOutMount(serializer);
        // Remember the packet and the updated passenger list of the vehicle
        PacketManager.ignoredPackets.add(playOutMount);
        PacketManager.entityPassengers.put(vehicle.aj(), passengers);
        return playOutMount;
    }

    /**
     * Static initializers run in text order, so airStack is set before the emptyEquipment block
     * further down reads it; moving that block above this line would put null into each of its
     * pairs.
     */
    static net.minecraft.world.item.ItemStack airStack = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(Material.AIR));

    @Override
    public void sendEquipment(Player player, org.bukkit.entity.Entity entity, org.bukkit.inventory.ItemStack item,
                              EquipmentSlot bukkitSlot)
    {
        // Bukkit slots other than the six listed reach the default branch and map to null, and
        // that null slot is still put into the pair and sent.
        final EnumItemSlot slot = switch (bukkitSlot)
        {
            case HAND -> EnumItemSlot.a;
            case OFF_HAND -> EnumItemSlot.b;
            case FEET -> EnumItemSlot.c;
            case LEGS -> EnumItemSlot.d;
            case CHEST -> EnumItemSlot.e;
            case HEAD -> EnumItemSlot.f;
            default ->
                    null;
        };
        // List.of holds just this one pair, so only the requested slot is sent to the receiving
        // player.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> itemStackPairs = List.of(
                new Pair<>(slot, CraftItemStack.asNMSCopy(item))
        );

        PacketHelper.sendRawPacket(player,
                new PacketPlayOutEntityEquipment(entity.getEntityId(), itemStackPairs)
        );
    }


    @Override
    public void sendItemSlot(Player player, org.bukkit.inventory.ItemStack item, int hotbarSlot)
    {
        // hotbarSlot is passed through as given, with the window id from PacketHelper's handler
        // and 0 as the second argument.
        PacketHelper.sendRawPacket(player, new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(player), 0, hotbarSlot, CraftItemStack.asNMSCopy(item)));
    }

    private void smoothHeadYaw(EntityPlayer player, float target)
    {
        // aU grows by turnSpeed times MathHelper.g(target - aU): a result of 40 adds 12.
        float turnSpeed = 0.3f;
        final float changes = MathHelper.g(target - player.aU);
        player.aU += changes * turnSpeed;
        float dif = MathHelper.g(player.dC() - player.aU);
        // The gap from dC() is clamped to [-75, 75] before aU is rebuilt from it, so aU ends
        // within 75 of dC() at this point.
        if (dif < -75.0f)
        {
            dif = -75.0f;
        }
        if (dif >= 75.0f)
        {
            dif = 75.0f;
        }
        player.aU = player.dC() - dif;
        // Above 50 in magnitude (50² = 2500) a fifth of the gap is added back: at dif = 75, aU
        // ends at dC() - 75 + 15 = dC() - 60.
        if (dif * dif > 2500.0f)
        {
            player.aU += dif * 0.2f;
        }
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity entity, boolean isRemove)
    {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        // The destroy packet for the entity's own id goes through PacketHelper.sendPacketTo, with
        // isRemove passed as the third argument.
        PacketHelper.sendPacketTo(((CraftEntity) entity).getHandle(), packet, isRemove);
    }

    /**
     * Six air pairs, one per slot, filled in the static block below; resetPlayer sends the list as
     * is.
     */
    static List emptyEquipment;

    static
    {
        emptyEquipment = new ArrayList();
        // Order f, e, d, c, a, b matches buildEquipmentPacket, and sendEquipment maps HEAD, CHEST,
        // LEGS, FEET, HAND and OFF_HAND to these same letters.
        emptyEquipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.f, airStack));
        emptyEquipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.e, airStack));
        emptyEquipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.d, airStack));
        emptyEquipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.c, airStack));
        emptyEquipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.a, airStack));
        emptyEquipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.b, airStack));
    }

    @Override
    public void setFlag(Player player, boolean enabled)
    {
        EntityHuman entityHuman = (EntityHuman)((CraftEntity) player).getHandle();

        // Spawn is sent before metadata and equipment so the later packets describe an entity the
        // receivers already know; enabled is passed identically to all three sends.
        PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(entityHuman);
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(entityHuman.aj(),
                                                                        ((CraftEntity) player).getHandle().an().c());

        PacketHelper.sendPacketTo(entityHuman, packetPlayOutSpawnEntity, enabled);
        PacketHelper.sendPacketTo(entityHuman, packetPlayOutEntityMetadata, enabled);
        PacketHelper.sendPacketTo(entityHuman, buildEquipmentPacket(player, entityHuman), enabled);
    }

    @Override
    public int getTrackingRange(World world)
    {
        WorldServer worldServer = ((CraftWorld)world).getHandle();
        // Takes the smaller of the two Spigot ranges: a player range of 48 and a monster range of
        // 96 give 48.
        return Math.min(worldServer.spigotConfig.playerTrackingRange, worldServer.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity)entity).getHandle().j(true);
    }

    @Override
    public void resetPlayer(Player player)
    {
        ((EntityHuman)((CraftEntity) player).getHandle()).j(true);
        // Only the player themself receives the air equipment, since sendRawPacket targets just
        // them.
        PacketHelper.sendRawPacket(player, new PacketPlayOutEntityEquipment(player.getEntityId(), emptyEquipment));
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity entity)
    {
        ((CraftEntity)entity).getHandle().j(false);
    }

    @Override
    public void refreshPlayer(Player player)
    {
        EntityHuman entityHuman = (EntityHuman)((CraftEntity) player).getHandle();

        // j(true) then j(false) on the same handle, before the current equipment is resent to the
        // player alone.
        entityHuman.j(true);
        entityHuman.j(false);
        PacketHelper.sendRawPacket(player, buildEquipmentPacket(player, entityHuman));
    }

    /**
     * fS().e(3) down to e(0) fill slots f, e, d, c, which sendEquipment uses for HEAD, CHEST, LEGS
     * and FEET; fS().m's eT() and eU() fill the HAND and OFF_HAND slots a and b.
     */
    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player player, EntityHuman entityHuman)
    {
        List equipment = new ArrayList();
        equipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.f, entityHuman.fS().e(3)));
        equipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.e, entityHuman.fS().e(2)));
        equipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.d, entityHuman.fS().e(1)));
        equipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.c, entityHuman.fS().e(0)));
        equipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.a, entityHuman.fS().m.eT()));
        equipment.add(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.b, entityHuman.fS().m.eU()));

        return (new PacketPlayOutEntityEquipment(player.getEntityId(), equipment));
    }

    @Override
    public Object createMountPacket(Object vehicle, int[] id)
    {
        // vehicle must be an NMS Entity; any other object fails the cast with a
        // ClassCastException.
        return mountPassengers((Entity) vehicle, id);
    }
}
