/*
 * Builds and sends entity packets for a server whose craftbukkit classes sit in the v1_21_R1
 * package, implementing NmsPacketHandler so callers stay version-neutral. Attach and mount packets
 * are built by writing ids into a PacketDataSerializer and handing the buffer to the matching
 * v1_21_R1 factory in the packet package. Mount packets are also recorded in
 * PacketManager.ignoredPackets. Equipment, spawn, metadata and destroy packets are built directly
 * and sent through PacketHelper, either to one player, to a whole world, or through sendPacketTo
 * with a boolean flag. Static state is built once at class load and shared by every instance:
 * reflected watcher keys and an all-air equipment list.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.ReflectionUtils;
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
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_21_R1 implements NmsPacketHandler
{
    /**
     * Set by reflection in the static block below; stays null if that lookup fails, because the
     * error is only logged.
     */
    static DataWatcherObject slimeSizeWatcher = null;
    static DataWatcherObject phantomSizeWatcher = null;

    static net.minecraft.world.item.ItemStack emptyItem;
    static List emptyEquipment;

    /**
     * Each lookup takes a field of type DataWatcherObject found by ReflectionUtils.getFieldByType
     * and reads it with a null receiver. The two try blocks are separate, so a failure for one
     * entity type still lets the other lookup and the equipment list be set up.
     */
    static
    {
        try
        {
            var field = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
            // A missing field is turned into an exception so it reaches the same catch and log
            // path as any other reflection failure.
            if (field == null)
                throw new NullPointerException();

            slimeSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Slime entity.", e);
        }

        try
        {
            var field = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
            if (field == null)
                throw new NullPointerException();

            phantomSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(field, null);
        }
        catch (Exception e)
        {
            Log.error("Error getting SIZE field of Phantom entity.", e);
        }

        emptyItem = CraftItemStack.asNMSCopy(new ItemStack(Material.AIR));
        // Six pairs, one for each EnumItemSlot constant a to f, all pointing at the same air
        // stack; resetPlayer sends this shared list as is.
        emptyEquipment = new ArrayList();
        emptyEquipment.add(new Pair(EnumItemSlot.f, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.e, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.d, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.c, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.a, emptyItem));
        emptyEquipment.add(new Pair(EnumItemSlot.b, emptyItem));
    }

    public v1_21_R1()
    {
    }

    @Override
    public void sendMove(Player player, Location watcher, Location loc)
    {
        EntityPlayer e = ((CraftPlayer) player).getHandle();
        // Only the horizontal offset counts and Y is ignored. Example: watcher at x=0,z=0 and loc
        // at x=0.03,z=0.04 give a squared distance of 0.0025, which is not above the threshold, so
        // the current aY is kept.
        double d0 = loc.getX() - watcher.getX();
        double d1 = loc.getZ() - watcher.getZ();
        float f;
        // Only turn when the horizontal movement is large enough
        if ((float) (d0 * d0 + d1 * d1) > 0.0025000002F)
        {
            // The angle from MathHelper.d is multiplied by 57.295776, the number of degrees in a
            // radian, and then shifted by -90.
            f = (float) MathHelper.d(d1, d0) * 57.295776F - 90.0F;
            var diff = MathHelper.e(MathHelper.g(e.dE()) - f);
            // If the gap between the target and e.dE(), after MathHelper.e, lies strictly between
            // 95 and 265, the target is flipped by 180. For example, a diff of 180 gives f - 180,
            // while a diff of 40 or 300 leaves f unchanged.
            if (95.0F < diff && diff < 265.0F)
            {
                f -= 180.0F;
            }
        }
        else
        {
            f = e.aY;
        }

        // No packet is built here; the only effect is the change to e.aY made inside clampHeadYaw.
        this.clampHeadYaw(e, f);
    }

    @Override
    public void sendAttachToWorld(World world, int entityBodyId, int entityExclusiveRiderId)
    {
        // The ids are written rider first, then body, and sendAttach uses the same order. The
        // clearEffect methods put the vehicle id in the first position and 0 in the second.
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.p(entityExclusiveRiderId);
        packetbuffer.p(entityBodyId);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createAttachPacket(packetbuffer);
        PacketHelper.sendToWorld(world, packet);
    }

    @Override
    public void sendAttach(Player player, int entityBodyId, int entityExclusiveRiderId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.p(entityExclusiveRiderId);
        packetbuffer.p(entityBodyId);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createAttachPacket(packetbuffer);
        PacketHelper.sendRawPacket(player, packet);
    }

    @Override
    public void clearEffectFor(Player player, int entityVehicleId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.p(entityVehicleId);
        // 0 takes the place of a real second id, while the vehicle id sits in the position that
        // the attach methods fill with the rider.
        packetbuffer.p(0);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createAttachPacket(packetbuffer);
        PacketHelper.sendRawPacket(player, packet);
    }

    @Override
    public void clearEffectInWorld(World world, int entityVehicleId)
    {
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.p(entityVehicleId);
        packetbuffer.p(0);
        var packet = dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createAttachPacket(packetbuffer);
        PacketHelper.sendToWorld(world, packet);
    }

    public PacketPlayOutMount createMountPacket(boolean mount, int ridden, int rider)
    {
        // mergePassengers combines the single rider with ridden, and mount is passed through to
        // it. The buffer then holds the ridden id written by c, followed by the merged array
        // written by a, and that buffer is handed to the v1_21_R1 mount factory.
        int[] is = PacketManager.mergePassengers(ridden, new int[]{rider}, mount);
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.c(ridden);
        packetbuffer.a(is);
        PacketPlayOutMount packet = (PacketPlayOutMount) dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createMountPacket(packetbuffer);
        // Each packet built here is added to PacketManager.ignoredPackets before it is returned,
        // so callers always get an instance that is already recorded there.
        PacketManager.ignoredPackets.add(packet);
        return packet;
    }

    public PacketPlayOutMount createMountForEntity(boolean mount, Entity ridden, int... rider)
    {
        // Same layout as createMountPacket, but the ridden id comes from ridden.an() and any
        // number of riders are merged; an empty varargs array is still passed to mergePassengers.
        int[] is = PacketManager.mergePassengers(ridden.an(), rider, mount);
        PacketDataSerializer packetbuffer = new PacketDataSerializer(Unpooled.buffer());
        packetbuffer.c(ridden.an());
        packetbuffer.a(is);
        PacketPlayOutMount packet = (PacketPlayOutMount) dev.lone.cosmeticscore.nms.packet.impl.v1_21_R1.createMountPacket(packetbuffer);
        PacketManager.ignoredPackets.add(packet);
        return packet;
    }

    @Override
    public void sendEquipment(Player p, org.bukkit.entity.Entity entityId, ItemStack stack, EquipmentSlot equipmentSlot)
    {
        EnumItemSlot itemSlot = null;
        // Maps Bukkit slots to EnumItemSlot constants. A slot not listed here leaves itemSlot
        // null, and that null is put into the pair.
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
                itemSlot = EnumItemSlot.f;
        }

        // The packet carries the given entity's id but goes only to p, so only that client sees
        // the item.
        PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(entityId.getEntityId(),
                List.of(new Pair(itemSlot, CraftItemStack.asNMSCopy(stack))));
        PacketHelper.sendRawPacket(p, equipment);
    }

    @Override
    public void sendItemSlot(Player player, ItemStack item, int slot)
    {
        // The state id is taken from the tracker for every slot update, with 0 (the player
        // inventory) as the container id.
        PacketPlayOutSetSlot packet = new PacketPlayOutSetSlot(0, PacketHelper.getHandler().getStateId(player), slot, CraftItemStack.asNMSCopy(item));
        PacketHelper.sendRawPacket(player, packet);
    }

    // Eases the body yaw toward the target and keeps it within 75 degrees of the head yaw
    private void clampHeadYaw(EntityPlayer player, float f)
    {
        float f1 = MathHelper.g(f - player.aY);
        // Each call moves aY 30% of the way toward the value from MathHelper.g, so repeated calls
        // approach the target gradually.
        player.aY += f1 * 0.3F;
        // Example: if f2 is 90 it is cut to 75 and aY becomes dE() - 75; since 75*75 = 5625
        // exceeds 2500, aY then gains 15 and ends at dE() - 60.
        var f2 = MathHelper.g(player.dE() - player.aY);
        if (f2 < -75.0F)
        {
            f2 = -75.0F;
        }

        if (f2 >= 75.0F)
        {
            f2 = 75.0F;
        }

        player.aY = player.dE() - f2;
        // 2500 is 50 squared, so past a 50-degree gap aY is pulled a further fifth of the gap
        // toward dE().
        if (f2 * f2 > 2500.0F)
        {
            player.aY += f2 * 0.2F;
        }

    }

    @Override
    public int getTrackingRange(org.bukkit.World world)
    {
        WorldServer w = ((CraftWorld) world).getHandle();
        // Takes the smaller of the two spigot ranges; for example, 48 and 32 give 32.
        return Math.min(w.spigotConfig.playerTrackingRange, w.spigotConfig.monsterTrackingRange);
    }

    @Override
    public void resetPlayer(Player bukkitPlayer)
    {
        EntityHuman entityPlayer = ((EntityHuman) ((CraftEntity) bukkitPlayer).getHandle());
        // k(true) is set on the handle first. Only this player's own client then receives the
        // shared all-air equipment list.
        entityPlayer.k(true);

        PacketHelper.sendRawPacket(bukkitPlayer, new PacketPlayOutEntityEquipment(bukkitPlayer.getEntityId(), emptyEquipment));
    }

    @Override
    public void refreshPlayer(Player bukkitPlayer)
    {
        EntityHuman entityPlayer = ((EntityHuman) ((CraftEntity) bukkitPlayer).getHandle());
        // k is set true and then false in the same call, so it ends at false. The player's own
        // client then gets its real equipment from createEquipmentPacket.
        entityPlayer.k(true);
        entityPlayer.k(false);

        PacketHelper.sendRawPacket(bukkitPlayer, createEquipmentPacket(bukkitPlayer, entityPlayer));
    }

    @Override
    public void setPreviewMode(org.bukkit.entity.Entity entity, boolean isRemove)
    {
        // The destroy packet carries the entity's own id, and isRemove is passed straight to
        // PacketHelper.sendPacketTo.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        PacketHelper.sendPacketTo(((CraftEntity) entity).getHandle(), packet, isRemove);
    }

    @Override
    public void setFlag(Player bukkitPlayer, boolean enabled)
    {
        EntityHuman entityPlayer = ((EntityHuman) ((CraftEntity) bukkitPlayer).getHandle());

        // Spawn, full metadata and equipment of the player, to the players tracking it.
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entityPlayer.an(), entityPlayer.cz(), entityPlayer.dm().c, entityPlayer.dm().d, entityPlayer.dm().e,
                entityPlayer.dG(), entityPlayer.dE(), entityPlayer.am(), 0, entityPlayer.dr(), entityPlayer.ba);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityPlayer.an(), entityPlayer.ar().c());

        // Spawn goes first, so the metadata and equipment that follow refer to an entity the
        // receivers already have; each send gets the same enabled flag.
        PacketHelper.sendPacketTo(entityPlayer, spawnPacket, enabled);
        PacketHelper.sendPacketTo(entityPlayer, metadataPacket, enabled);
        PacketHelper.sendPacketTo(entityPlayer, createEquipmentPacket(bukkitPlayer, entityPlayer), enabled);
    }

    /**
     * hideEntity and showEntity only set k on the server-side handle to true or false; neither
     * sends a packet.
     */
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

    public void sendPlayerInfoUpdate(Player player, Player to)
    {
        // The info entry for player goes only to the client of to, with true passed to
        // createSinglePlayerInitializing.
        PacketHelper.sendRawPacket(to, ClientboundPlayerInfoUpdatePacket.createSinglePlayerInitializing(((CraftPlayer) player).getHandle(), true));
    }

    private PacketPlayOutEntityEquipment createEquipmentPacket(Player bukkitPlayer, EntityHuman player)
    {
        // Uses the same slot order as emptyEquipment: slots f, e, d and c come from fY().e(3) down
        // to e(0), then slots a and b come from fY().l.
        List list = new ArrayList();

        list.add(new Pair(EnumItemSlot.f, player.fY().e(3)));
        list.add(new Pair(EnumItemSlot.e, player.fY().e(2)));
        list.add(new Pair(EnumItemSlot.d, player.fY().e(1)));
        list.add(new Pair(EnumItemSlot.c, player.fY().e(0)));
        list.add(new Pair(EnumItemSlot.a, player.fY().l.eT()));
        list.add(new Pair(EnumItemSlot.b, player.fY().l.eU()));

        return new PacketPlayOutEntityEquipment(bukkitPlayer.getEntityId(), list);
    }


    @Override
    public Object createMountPacket(Object mountEntity, int[] passengerIds)
    {
        // mountEntity must be an NMS Entity for this cast to succeed, and mount is always true on
        // this path.
        return createMountForEntity(true, ((Entity) mountEntity), passengerIds);
    }

    @Override
    public Object sendIntPacket(boolean mount, int mountEntity, int passengerId)
    {
        // Returns the packet and sends nothing; the two-argument overload below fixes mount to
        // false.
        return createMountPacket(mount, mountEntity, passengerId);
    }

    @Override
    public Object sendIntPacket(int mountEntity, int passengerId)
    {
        return createMountPacket(false, mountEntity, passengerId);
    }
}
