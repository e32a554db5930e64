/*
 * Contract for a version-specific packet backend: implementations supply raw sending, container
 * and state ids, item copying, entity trackers, and chat and title packets. The default methods
 * fan out through sendRawPacket to all online players, one world, players within view distance, or
 * an entity's trackers. A single static weak map holds per-player data across implementations. The
 * payload defaults build plugin-channel packets with PacketHelper's buffer helpers and send them
 * through ProtocolLib.
 */
package dev.lone.cosmeticscore.nms.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.nms.protocol.PacketChannels;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.WeakHashMap;

import lonelibs.net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface PacketSender
{
    /**
     * Interface fields are implicitly static, so every implementation shares this one map; entries
     * go away once a Player key is no longer strongly referenced.
     */
    WeakHashMap<Player, Object> playerData = new WeakHashMap<>();

    void sendPacket(Player target, Object packet);

    /**
     * Sends raw to each online player; sendPacket is the separate abstract path.
     */
    default void broadcast(Object packet)
    {
        for (Player player : Bukkit.getOnlinePlayers())
        {
            sendRawPacket(player, packet);
        }
    }

    @Deprecated
    default void broadcastAll(Object... packets)
    {
        for (Player player : Bukkit.getOnlinePlayers())
        {
            for (Object packet : packets)
            {
                sendRawPacket(player, packet);
            }
        }
    }

    @Deprecated
    default void sendToWorld(World world, Object... packets)
    {
        for (Player player : world.getPlayers())
        {
            for (Object packet : packets)
            {
                sendRawPacket(player, packet);
            }
        }
    }

    @Deprecated
    default void sendNearby(Location location, Object... packets)
    {
        // Same block radius and 3D distance rule as PacketHelper.getNearbyPlayers, but with no
        // exclusions.
        int viewDistance = location.getWorld().getViewDistance() * 16;
        List<Player> playerList = location.getWorld().getPlayers();
        for (int cont = 0, tot = playerList.size(); cont < tot; cont++)
        {
            Player player = playerList.get(cont);
            double distance = player.getLocation().distance(location);
            if (distance <= viewDistance)
            {
                for (Object packet : packets)
                {
                    sendRawPacket(player, packet);
                }
            }
        }
    }

    default void sendToTracking(Entity entity, Object... packets)
    {
        // Trackers are requested with excludeSelf false; the enhanced for assigns each raw list
        // element to a Player, so any other element type throws ClassCastException.
        for (org.bukkit.entity.Player p : (List<Player>) getTrackers(entity, false))
        {
            for (Object packet : packets)
            {
                sendRawPacket(p, packet);
            }
        }
    }

    void sendRawPacket(Player to, Object packet);

    void sendPackets(Player to, Object... packet);

    void sendPacketTo(Object to, Object packet, boolean excludeSelf);

    default void forgetPlayer(Player player)
    {
        // Removing a player with no entry changes nothing.
        playerData.remove(player);
    }

    default void forgetAllPlayers()
    {
        // Clears entries only for players online now; offline keys are left to the weak map.
        for (Player player : Bukkit.getOnlinePlayers())
        {
            forgetPlayer(player);
        }
    }

    int getContainerId(Player player);

    void sendItemPacket(PacketContainer packet, ItemStack item);

    void sendMessagePacket(Player player, Component component);

    void sendTitlePacket(Player player, int t1, int t2, int t3, Component message);

    int getStateId(Player player);

    ItemStack copyItem(Player player, ItemStack item);

    String getItemKey(Material material);

    List getTrackers(Entity entity, boolean excludeSelf);

    /**
     * The keys of a steer-vehicle packet from 1.21.2 on, which carries them as one input object, in
     * the packet's order.
     */
    record WrapperInput(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint)
    {
    }

    /**
     * The input object of a steer-vehicle packet; null where the packet still carries plain
     * booleans (before 1.21.2).
     */
    default WrapperInput readSteerVehicle(PacketContainer packet)
    {
        // Implementations for servers that use the input object override this; callers must handle
        // null.
        return null;
    }

    default void sendCustomPayload(Player player, Location location, int textureId, int textureType, String model)
    {
        PacketContainer customP = new PacketContainer(PacketType.Play.Server.CUSTOM_PAYLOAD);
        ByteBuf data = Unpooled.buffer();
        // Payload layout: packed block position (8 bytes), texture id (4), VarInt-prefixed UTF-8
        // model, texture type (4); e.g. model "abc" makes 8+4+1+3+4 = 20 bytes. Order must match
        // the reader on the channel.
        data.writeLong(PacketHelper.packLocation(location));
        data.writeInt(textureId);
        PacketHelper.writeString(data, model);
        data.writeInt(textureType);

        customP.getMinecraftKeys().write(0, PacketChannels.MAIN_CHANNEL);
        // The serializer goes into the first ByteBuf-typed field, located by type rather than by
        // index.
        customP.getModifier().withType(ByteBuf.class).write(0, PacketHelper.toSerializer(data));
        try
        {
            ProtocolLibrary.getProtocolManager().sendServerPacket(player, customP);
        }
        catch (Exception e)
        {
            // Send failures are rethrown unchecked, unlike PacketHelper.sendContainer, which
            // swallows or prints them.
            throw new RuntimeException("Cannot send packet " + customP, e);
        }
    }

    default void sendEmptyPayload(Player player)
    {
        PacketContainer customP = new PacketContainer(PacketType.Play.Server.CUSTOM_PAYLOAD);
        customP.getMinecraftKeys().write(0, PacketChannels.EMPTY_CHANNEL);
        // A zero-length payload is written by raw field index 1 rather than by type, then sent
        // with filters off so listeners skip it.
        customP.getModifier().write(1, PacketHelper.toSerializer(Unpooled.wrappedBuffer(new byte[]{})));

        PacketHelper.sendContainer(player, customP, false);
    }
}
