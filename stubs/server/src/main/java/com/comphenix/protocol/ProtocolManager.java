// Stand-in for ProtocolLib (com.comphenix.protocol.ProtocolManager): keeps the registered packet listeners and runs
// them on packets. The stand-in server installs a ServerHook (sending, item conversion) and calls onPacketSending /
// onPacketReceiving for every packet it sends to or receives from a player.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * A class here; in ProtocolLib, ProtocolManager is an interface.
 */
public class ProtocolManager
{
    /** What the server does for this stand-in. */
    public interface ServerHook
    {
        /** Puts the packet object on the player's connection as it is, without running packet listeners. */
        void sendPacket(Player player, Object packet);

        /** The server's item object for a Bukkit item. */
        Object toNmsItem(ItemStack item);

        /** The Bukkit item for a server item object. */
        ItemStack toBukkitItem(Object nmsItem);
    }

    private static volatile ServerHook hook;

    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    ProtocolManager()
    {
    }

    /** Called once by the stand-in server. */
    public static void setServerHook(ServerHook serverHook)
    {
        hook = serverHook;
    }

    public static ServerHook getServerHook()
    {
        if (hook == null)
            throw new IllegalStateException("No server hook installed for the packet stand-in");
        return hook;
    }

    public void addPacketListener(PacketAdapter listener)
    {
        listeners.add(listener);
    }

    public void removePacketListener(PacketAdapter listener)
    {
        listeners.remove(listener);
    }

    public void removePacketListeners(Plugin plugin)
    {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    public void sendServerPacket(Player player, PacketContainer packet)
    {
        sendServerPacket(player, packet, true);
    }

    /** With filters the sending listeners see the packet first and may cancel it. */
    public void sendServerPacket(Player player, PacketContainer packet, boolean filters)
    {
        if (filters && run(new PacketEvent(packet, player), true).isCancelled())
            return;
        getServerHook().sendPacket(player, packet.getHandle());
    }

    /** Runs the sending listeners on a packet the server is about to send; the caller drops it if cancelled. */
    public PacketEvent onPacketSending(Player player, Object packet)
    {
        return run(new PacketEvent(new PacketContainer(PacketType.fromClass(packet.getClass()), packet), player), true);
    }

    /** Runs the receiving listeners on a packet from the player; the caller drops it if cancelled. */
    public PacketEvent onPacketReceiving(Player player, Object packet)
    {
        return run(new PacketEvent(new PacketContainer(PacketType.fromClass(packet.getClass()), packet), player), false);
    }

    private PacketEvent run(PacketEvent event, boolean sending)
    {
        PacketType type = event.getPacket().getType();
        // Packets of an unlisted class skip every listener here; ProtocolLib has a type for each
        // packet.
        if (type == null)
            return event;
        List<PacketAdapter> matching = new ArrayList<>();
        for (PacketAdapter listener : listeners)
        {
            if (listener.getTypes().contains(type))
                matching.add(listener);
        }
        // Stable sort: equal priorities keep their registration order.
        matching.sort(Comparator.comparing(PacketAdapter::getPriority));
        for (PacketAdapter listener : matching)
        {
            try
            {
                if (sending)
                    listener.onPacketSending(event);
                else
                    listener.onPacketReceiving(event);
            }
            catch (RuntimeException e)
            {
                System.err.println("[ProtocolLib] listener " + listener.getClass().getName() + " failed on " + type);
                e.printStackTrace();
            }
        }
        return event;
    }
}
