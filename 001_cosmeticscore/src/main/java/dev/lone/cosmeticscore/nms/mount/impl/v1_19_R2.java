/*
 * Implements NmsPacketHandler by building packets for a Bukkit player, a world, or the viewers of
 * an entity. Attach and mount packets are made by writing ids into a PacketDataSerializer that the
 * packet constructor reads back; the other packets use their direct constructors before
 * PacketHelper delivers them. Passenger lists are shared through PacketManager.entityPassengers:
 * createMountPacket merges into it and records each packet in PacketManager.ignoredPackets, while
 * sendIntPacket removes the entry. sendMove works out a target rotation from the horizontal step,
 * and smoothBodyYaw applies it to the aX field of the server player. A static block resolves two
 * DataWatcherObject values by reflection and builds an all-air equipment list that resetPlayer
 * reuses.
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
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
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

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_19_R2 implements NmsPacketHandler
{
    /**
     * Both start null and stay null if their reflection lookup in the static block below fails.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;
    static net.minecraft.world.item.ItemStack airItemStack;
    static List equipmentList;

    static
    {
        // Each lookup sits in its own try block, so a failed Slime lookup still lets the Phantom
        // lookup and the air list run, and class loading never fails because of them.
        try
        {
            Field f = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A missing field is turned into an exception so that it is logged the same way as any
            // reflection error.
            if (f == null)
                throw new NullPointerException();
            slimeSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(f, null);
        }
        catch (Exception ex) {
            Log.error("Error getting SIZE field of Slime entity.");
            ex.printStackTrace();
        }

        try
        {
            Field f = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (f == null)
                throw new NullPointerException();
            phantomSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(f, null);
        }
        catch (Exception ex) {
            Log.error("Error getting SIZE field of Phantom entity.");
            ex.printStackTrace();
        }

        // One shared air stack instance goes into all six pairs below.
        airItemStack = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
        // The slot order f, e, d, c, a, b matches buildEquipmentPacket, so the reset and refresh
        // packets list their slots the same way.
        equipmentList = new ArrayList();
        equipmentList.add(new Pair(EnumItemSlot.f, airItemStack)); // Head
        equipmentList.add(new Pair(EnumItemSlot.e, airItemStack)); // Body
        equipmentList.add(new Pair(EnumItemSlot.d, airItemStack)); // Legs
        equipmentList.add(new Pair(EnumItemSlot.c, airItemStack)); // Feet
        equipmentList.add(new Pair(EnumItemSlot.a, airItemStack)); // RH
        equipmentList.add(new Pair(EnumItemSlot.b, airItemStack)); // LH
    }

    public v1_19_R2()
    { }

    @Override
    public void sendMove(Player p, Location from, Location to)
    {
        EntityPlayer entityP = ((CraftPlayer) p).getHandle();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Only X and Z enter the squared distance, so vertical movement is ignored.
        float distanceSq = (float) (dx * dx + dz * dz);
        float rotY = entityP.aX;
        // 0.0025000002 is about 0.05 squared. Steps shorter than roughly 0.05 blocks keep the
        // current aX as the target rotation.
        if (distanceSq > 0.0025000002F)
        {
            // The MathHelper.d result is scaled by 180/pi, the radians-to-degrees factor, and 90
            // is then subtracted.
            float moveYaw = (float) MathHelper.d(dz, dx) * (180F / (float) Math.PI) - 90F;
            float yawDiff = MathHelper.e(MathHelper.g(entityP.dv()) - moveYaw);
            // A difference strictly between 95 and 265 flips the target by 180. For example,
            // yawDiff 200 gives moveYaw - 180, while exactly 95 keeps moveYaw.
            if (95F < yawDiff && yawDiff < 265F)
                rotY = moveYaw - 180F;
            else
                rotY = moveYaw;
        }
        // Nothing is sent here; the result only changes the server-side player object.
        smoothBodyYaw(entityP, rotY);
    }

    @Override
    public void sendAttachToWorld(World w, int mount, int entity)
    {
        // The packet constructor reads the two ints back in write order, so the entity argument is
        // written first and mount second. Swapping the two writes would swap their roles.
        PacketDataSerializer byteBuf = new PacketDataSerializer(Unpooled.buffer());

        byteBuf.writeInt(entity);
        byteBuf.writeInt(mount);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(byteBuf);
        PacketHelper.sendToWorld(w, packet);
    }

    @Override
    public void sendAttach(Player p, int mount, int entity)
    {
        PacketDataSerializer byteBuf = new PacketDataSerializer(Unpooled.buffer());

        // Same byte layout as sendAttachToWorld, but the packet is delivered to p alone.
        byteBuf.writeInt(entity);
        byteBuf.writeInt(mount);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(byteBuf);
        PacketHelper.sendRawPacket(p, packet);
    }

    @Override
    public void clearEffectFor(Player p, int oldSeat)
    {
        PacketDataSerializer byteBuf = new PacketDataSerializer(Unpooled.buffer());

        byteBuf.writeInt(oldSeat);
        // Writing 0 as the second int pairs oldSeat with id 0 instead of a real entity.
        byteBuf.writeInt(0);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(byteBuf);
        PacketHelper.sendRawPacket(p, packet);
    }

    @Override
    public void clearEffectInWorld(World w, int oldSeat)
    {
        PacketDataSerializer byteBuf = new PacketDataSerializer(Unpooled.buffer());
        byteBuf.writeInt(oldSeat);
        byteBuf.writeInt(0);
        PacketPlayOutAttachEntity packet = new PacketPlayOutAttachEntity(byteBuf);
        PacketHelper.sendToWorld(w, packet);
    }

    @Override
    public PacketPlayOutMount sendIntPacket(int entityID, int vehicleID)
    {
        // The passenger array holds only vehicleID, whatever is currently stored for entityID.
        int[] passengerIDs = new int[]{vehicleID};
        PacketDataSerializer d = new PacketDataSerializer(Unpooled.buffer());
        d.d(entityID);
        d.a(passengerIDs);
        // Removing the stored list makes the next createMountPacket for entityID start from its
        // own arguments alone. Unlike that method, this packet is not recorded in ignoredPackets.
        PacketManager.entityPassengers.remove(entityID);
        return new PacketPlayOutMount(d);
    }

    public PacketPlayOutMount createMountPacket(Entity cosmetic, int... vehicleIDs)
    {
        // Stored ids are concatenated with vehicleIDs and passed through IntArrays.distinct. When
        // nothing is stored, ArrayUtils.addAll receives null first and returns a copy of
        // vehicleIDs. For example, stored {4} plus {8, 9} concatenates to {4, 8, 9}.
        int[] passengerIDs = IntArrays.distinct(ArrayUtils.addAll(PacketManager.entityPassengers.get(cosmetic.ah()), vehicleIDs));

        PacketDataSerializer d = new PacketDataSerializer(Unpooled.buffer());
        d.d(cosmetic.ah());
        d.a(passengerIDs);
        PacketPlayOutMount p = new PacketPlayOutMount(d);
        // The packet is recorded before being returned, and the merged array replaces the stored
        // one, so passengers keep adding up across calls until sendIntPacket clears the entry.
        PacketManager.ignoredPackets.add(p);
        PacketManager.entityPassengers.put(cosmetic.ah(), passengerIDs);
        return p;
    }

    @Override
    public void sendEquipment(Player p, org.bukkit.entity.Entity target, ItemStack item, EquipmentSlot slot)
    {
        // Constants not matched by the switch leave slotNms null, and the null is put into the
        // pair as it is.
        EnumItemSlot slotNms = null;

        switch (slot)
        {
            case HAND -> slotNms = EnumItemSlot.a;
            case OFF_HAND -> slotNms = EnumItemSlot.b;
            case FEET -> slotNms = EnumItemSlot.c;
            case LEGS -> slotNms = EnumItemSlot.d;
            case CHEST -> slotNms = EnumItemSlot.e;
            case HEAD -> slotNms = EnumItemSlot.f;
        }
        // The packet uses the target's entity id with an NMS copy of item, and is sent only to p.
        PacketPlayOutEntityEquipment eqPacket = new PacketPlayOutEntityEquipment(target.getEntityId(),
                List.of(new Pair(slotNms, CraftItemStack.asNMSCopy(item))));

        PacketHelper.sendRawPacket(p, eqPacket);
    }

    @Override
    public void sendItemSlot(Player p, ItemStack item, int protocolTypeSlot)
    {
        // The container id comes from the handler on every call. The 0 is passed as the state id.
        PacketPlayOutSetSlot packet = new PacketPlayOutSetSlot(
                PacketHelper.getHandler().getContainerId(p),
                0,
                protocolTypeSlot,
                CraftItemStack.asNMSCopy(item)
        );
        PacketHelper.sendRawPacket(p, packet);
    }

    /**
     * Rotates the player&apos;s body in the direction the mount is
     * moving towards, and caps their body rotation within a reasonable
     * range of their head rotation.
     *
     * @param player The player who is riding a mount.
     * @param rotation The rotation to apply to the player&apos;s body.
     */
    private void smoothBodyYaw(EntityPlayer player, float rotation)
    {
        // MathHelper.g is applied to the difference, and only 30 percent of the result is added,
        // so each call moves aX part of the way toward rotation.
        float yawDelta = MathHelper.g(rotation - player.aX);
        player.aX += yawDelta * 0.3F;
        // The offset between dv() and aX is then clamped to [-75, 75]; for example, -90 becomes
        // -75.
        float headOffset = MathHelper.g(player.dv() - player.aX);
        if (headOffset < -75F)
            headOffset = -75F;

        if (headOffset >= 75F)
            headOffset = 75F;

        // Rebuilding aX from dv() after clamping leaves at most 75 between them at this point.
        player.aX = player.dv() - headOffset;
        // 2500 is 50 squared, so offsets over 50 in either direction add back 20 percent. For
        // example, offset 60 gives aX = dv() - 60 + 12 = dv() - 48.
        if (headOffset * headOffset > 2500F)
            player.aX += headOffset * 0.2F;
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity e, boolean hideFromPlayer)
    {
        Entity en = ((CraftEntity) e).getHandle();
        // The destroy packet carries e's own entity id. hideFromPlayer is passed unchanged to
        // PacketHelper.sendPacketTo together with e's server entity.
        PacketHelper.sendPacketTo(en, new PacketPlayOutEntityDestroy(new int[]{e.getEntityId()}), hideFromPlayer);
    }

    @Override
    public void setFlag(Player player, boolean registeredInList)
    {
        EntityHuman nmsPlayer = (EntityHuman) ((CraftEntity) player).getHandle();
        // All three packets are built first and then sent as spawn, metadata, equipment, so the
        // entity exists on the client before the packets that refer to its id.
        PacketPlayOutNamedEntitySpawn mobSpawnPacket = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        PacketPlayOutEntityMetadata statusPacket = new PacketPlayOutEntityMetadata(
                nmsPlayer.ah(),
                ((CraftEntity) player).getHandle().al().c()
        );

        PacketPlayOutEntityEquipment eqPacket = buildEquipmentPacket(player, nmsPlayer);

        // registeredInList is passed unchanged to each of the three sendPacketTo calls.
        PacketHelper.sendPacketTo(nmsPlayer, mobSpawnPacket, registeredInList);
        PacketHelper.sendPacketTo(nmsPlayer, statusPacket, registeredInList);
        PacketHelper.sendPacketTo(nmsPlayer, eqPacket, registeredInList);
    }

    @Override
    public int getTrackingRange(World w)
    {
        WorldServer handle = ((CraftWorld) w).getHandle();
        int playerTrackingRange = handle.spigotConfig.playerTrackingRange;
        int monsterTrackingRange = handle.spigotConfig.monsterTrackingRange;
        // The smaller Spigot range wins; for example, player 128 and monster 32 give 32.
        int tracMin = Math.min(playerTrackingRange, monsterTrackingRange);
        return tracMin;
    }

    @Override
    public void hideEntity(org.bukkit.entity.Entity e)
    {
        Entity en = ((CraftEntity) e).getHandle();
        en.j(true);
    }

    @Override
    public void resetPlayer(Player p)
    {
        EntityHuman nmsPlayer = (EntityHuman) ((CraftEntity) p).getHandle();
        // After j(true), the shared all-air equipment list is sent for p's own id, to p alone.
        nmsPlayer.j(true);

        PacketPlayOutEntityEquipment eqPacket = new PacketPlayOutEntityEquipment(p.getEntityId(),
                equipmentList);

        PacketHelper.sendRawPacket(p, eqPacket);
    }

    @Override
    public void showEntity(org.bukkit.entity.Entity p)
    {
        Entity en = ((CraftEntity) p).getHandle();
        en.j(false);
    }

    @Override
    public void refreshPlayer(Player player)
    {
        EntityHuman nmsPlayer = (EntityHuman) ((CraftEntity) player).getHandle();

        // j(true) and then j(false) run back to back on the same object before the current
        // equipment is rebuilt and sent to the player only.
        nmsPlayer.j(true);
        nmsPlayer.j(false);

        PacketPlayOutEntityEquipment eqPacket = buildEquipmentPacket(player, nmsPlayer);

        PacketHelper.sendRawPacket(player, eqPacket);
    }

    private PacketPlayOutEntityEquipment buildEquipmentPacket(Player player, EntityHuman nmsPlayer)
    {
        // Armor indices 3 down to 0 from fE().e(...) fill slots f, e, d and c, and eF() and eG()
        // of fE().l fill a and b.
        List eqlist = new ArrayList();
        eqlist.add(new Pair(EnumItemSlot.f, nmsPlayer.fE().e(3))); // Head
        eqlist.add(new Pair(EnumItemSlot.e, nmsPlayer.fE().e(2))); // Body
        eqlist.add(new Pair(EnumItemSlot.d, nmsPlayer.fE().e(1))); // Legs
        eqlist.add(new Pair(EnumItemSlot.c, nmsPlayer.fE().e(0))); // Feet
        eqlist.add(new Pair(EnumItemSlot.a, nmsPlayer.fE().l.eF())); // RH
        eqlist.add(new Pair(EnumItemSlot.b, nmsPlayer.fE().l.eG())); // LH

        PacketPlayOutEntityEquipment eqPacket = new PacketPlayOutEntityEquipment(player.getEntityId(),
                eqlist);
        return eqPacket;
    }

    @Override
    public Object createMountPacket(Object o, int[] vehicleIDs) {
        // The cast throws ClassCastException unless o is a net.minecraft Entity; vehicleIDs is
        // forwarded as the varargs array.
        return createMountPacket((Entity) o, vehicleIDs);
    }
}
