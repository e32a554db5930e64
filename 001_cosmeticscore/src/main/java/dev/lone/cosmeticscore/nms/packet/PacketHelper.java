/*
 * Static front for one PacketSender implementation, which is built by reflection when init() runs.
 * Most send methods just forward to that handler. The variants that take an excluded-player
 * collection instead loop over the world's players here and send each packet raw. It also builds
 * set-slot packets through a writer chosen by server version, wraps ProtocolLib container sending,
 * and classifies attack and left-click events. The buffer helpers at the end feed PacketSender's
 * custom payload defaults.
 */
package dev.lone.cosmeticscore.nms.packet;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.EnumWrappers;

import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.protocol.LegacyPacketWriter;
import dev.lone.cosmeticscore.nms.protocol.ModernPacketWriter;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class PacketHelper
{
    /**
     * One shared air stack, reused by clearItem for every call.
     */
    public static final ItemStack airItem = new ItemStack(Material.AIR);
    public PacketSender handler;

    public static PacketSender getHandler()
    {
        return instance.handler;
    }

    PacketHelper()
    {
        // The handler comes from ReflectionUtils.newImplementation with this helper passed in;
        // isInitialized treats a null handler as not ready.
        this.handler = (PacketSender) ReflectionUtils.newImplementation(PacketSender.class, this, false);
    }

    /**
     * Stays null until init(); every forwarding method dereferences it unchecked, so a call before
     * init throws NullPointerException.
     */
    static PacketHelper instance = null;

    public static boolean isInitialized()
    {
        return instance != null && instance.handler != null;
    }

    public static void init()
    {
        // A second call replaces the instance and builds a new handler; playerData lives on the
        // PacketSender interface, so it is kept.
        instance = new PacketHelper();
    }


    public static void sendPacket(Player player, Object packet)
    {
        instance.handler.sendPacket(player, packet);
    }

    public static void broadcast(Object packet)
    {
        instance.handler.broadcast(packet);
    }

    public static void sendNearby(Location location, Object packet)
    {
        instance.handler.sendNearby(location, packet);
    }

    /**
     * Unlike the two-argument overload, this skips the handler's sendNearby and walks
     * getNearbyPlayers itself, so an implementation overriding sendNearby is not used here.
     */
    public static void sendNearby(Location location, Collection<Player> excluded, Object packet)
    {
        for (Player player : getNearbyPlayers(location, excluded))
        {
            sendRawPacket(player, packet);
        }
    }

    public static void sendToTracking(Entity entity, Object packet)
    {
        instance.handler.sendToTracking(entity, packet);
    }

    public static void broadcastAll(Object... packets)
    {
        instance.handler.broadcastAll(packets);
    }

    public static void sendToWorld(World world, Object... packets)
    {
        instance.handler.sendToWorld(world, packets);
    }

    /**
     * Sends every packet to each non-excluded player in the world, in the given order, through
     * sendRawPacket.
     */
    public static void sendToWorld(World world, Collection<Player> excluded, Object... packets)
    {
        for (Player player : world.getPlayers())
        {
            if (excluded.contains(player))
                continue;
            for (Object packet : packets)
            {
                sendRawPacket(player, packet);
            }
        }
    }

    public static void sendRawPacket(Player player, Object packet)
    {
        instance.handler.sendRawPacket(player, packet);
    }

    public static void sendPackets(Player player, Object... packets)
    {
        instance.handler.sendPackets(player, packets);
    }

    public static void sendPacketTo(Object sender, Object packet, boolean excludeSelf)
    {
        instance.handler.sendPacketTo(sender, packet, excludeSelf);
    }

    public static void forgetPlayer(Player player)
    {
        instance.handler.forgetPlayer(player);
    }

    public static void sendContainer(Player p, PacketContainer packet, boolean receivedByPacketlistener)
    {
        // The boolean is ProtocolLib's filters flag, so when true, outgoing packet listeners see
        // this packet. A NullPointerException is dropped silently; any other exception is printed
        // and not rethrown.
        try
        {
            ProtocolLibrary.getProtocolManager().sendServerPacket(p, packet, receivedByPacketlistener);
        }
        catch (NullPointerException ignored)
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void sendContainerToWorld(World w, PacketContainer packet, boolean receivedByPacketlistener)
    {
        for (Player p : w.getPlayers())
        {
            sendContainer(p, packet, receivedByPacketlistener);
        }
    }

    public static void sendContainerNearby(Location location, Collection<Player> excluded, PacketContainer packet, boolean receivedByPacketlistener)
    {
        for (Player p : getNearbyPlayers(location, excluded))
        {
            sendContainer(p, packet, receivedByPacketlistener);
        }
    }

    // The players PacketSender.sendNearby reaches (view distance in blocks, straight-line distance), minus the excluded ones
    static List<Player> getNearbyPlayers(Location location, Collection<Player> excluded)
    {
        // The chunk view distance becomes blocks, e.g. 10 chunks gives 160, compared against the
        // 3D distance, so height counts too.
        int viewDistance = location.getWorld().getViewDistance() * 16;
        List<Player> players = new ArrayList<>();
        for (Player player : location.getWorld().getPlayers())
        {
            if (!excluded.contains(player) && player.getLocation().distance(location) <= viewDistance)
            {
                players.add(player);
            }
        }
        return players;
    }

    public static void sendSlot(Player player, ItemStack item, int fullInvSlot)
    {
        // Window id 0 targets the player's own inventory rather than the open container.
        sendItemSlot(player, item, fullInvSlot, 0);
    }

    public static void clearHotbar(Player player)
    {
        ItemStack air = new ItemStack(Material.AIR);
        int windowId = getHandler().getContainerId(player);
        // Nine slots, 36 to 44, each sent with the id of the container the player has open.
        for (int i = 36; i < 36 + 9; i++)
        {
            sendItemSlot(player, air, i, windowId);
        }
    }

    public static void sendSlotToPlayer(Player player, ItemStack item, int fullInvSlot)
    {
        sendItemSlot(player, item, fullInvSlot, getHandler().getContainerId(player));
    }

    // Builds and sends a set-slot packet with the writer matching the server version
    public static void sendItemSlot(Player who, ItemStack item, int slot, int windowId)
    {
        // A null item becomes air, so the writer always receives an item.
        if (item == null) item = new ItemStack(Material.AIR);

        final LegacyPacketWriter writer;
        // From 1.17 on, the modern writer is used; it fills the same LegacyPacketWriter variable,
        // so both share one setup sequence before send.
        if (ReflectionUtils.atLeast1_17)
        {
            writer = new ModernPacketWriter();
        }
        else
        {
            writer = new LegacyPacketWriter();
        }

        writer.setWindowId(windowId);
        writer.setItem(item);
        writer.setSlot(slot);
        writer.send(who);
    }

    public static boolean isAttackEvent(PacketEvent p)
    {
        // Only the first use-entity action field is read; before 1.17 the deprecated raw accessor
        // is used instead of the enum wrapper.
        if (ReflectionUtils.atLeast1_17)
        {
            return p.getPacket().getEnumEntityUseActions().read(0).getAction() == EnumWrappers.EntityUseAction.ATTACK;
        } else
        {
            //noinspection deprecation
            return p.getPacket().getEntityUseActions().getValues().get(0) == EnumWrappers.EntityUseAction.ATTACK;
        }
    }

    public static boolean isLeftClick(PlayerInteractEvent e)
    {
        return e.getAction() == Action.LEFT_CLICK_AIR || e.getAction() == Action.LEFT_CLICK_BLOCK;
    }

    public static void sendItem(Player player, ItemStack item)
    {
        // Both ids are -1, the same pair clearItem uses with air, so clearItem undoes what this
        // sends.
        sendItemSlot(player, item, -1, -1);
    }

    public static void clearItem(Player player)
    {
        sendItemSlot(player, PacketHelper.airItem, -1, -1);
    }

    // Writes a VarInt length prefix followed by the UTF-8 bytes of the string
    static void writeString(ByteBuf buf, String str)
    {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        int size = bytes.length;
        do
        {
            // A size below 128 fits in one byte and ends the VarInt; e.g. 300 bytes gives 0xAC
            // (300 & 127 | 128), then 2 (300 >>> 7), then the data.
            if ((size & -128) == 0)
            {
                buf.writeByte(size);
                buf.writeBytes(bytes);

                return;
            }

            buf.writeByte(size & 127 | 128);
            size >>>= 7;
        }
        while (true);
    }

    // Packs the block position into one long: x in 26 bits, z in 26 bits, y in 12 bits
    static long packLocation(Location l)
    {
        // Masking keeps negative coordinates in two's complement within their field; e.g. x=1,
        // y=64, z=2 gives (1<<38) | 64 | (2<<12). Y fits only −2048 to 2047.
        return (l.getBlockX() & 0x3ffffffL) << 38 | l.getBlockY() & 0xfffL | (l.getBlockZ() & 0x3ffffffL) << 12;
    }

    static Object toSerializer(ByteBuf data)
    {
        // Wraps the netty buffer in the server's packet data serializer type through ProtocolLib
        // reflection.
        return MinecraftReflection.getPacketDataSerializer(data);
    }
}
