package dev.lone.cosmeticscore.nms.mount;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;

import dev.lone.LoneLibs.data.HashMapPrimitive;
import dev.lone.cosmeticscore.Main;
import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.main.IntArrays;
import dev.lone.cosmeticscore.main.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Records the passengers sent in mount packets and holds the version specific packet handler.
 */
public class PacketManager
{
    /**
     * Filled by PacketSendListener from outgoing mount packets.
     */
    public static HashMapPrimitive entityPassengers = new HashMapPrimitive();
    /**
     * Packet handles whose next send should not be recorded; each one is removed after it is
     * matched once.
     */
    public static List ignoredPackets = new ArrayList();
    /**
     * Weak keys let a player who quits be dropped without explicit cleanup.
     */
    private static final WeakHashMap hiddenPlayers = new WeakHashMap();
    /**
     * Created as a field initializer, so it exists before the constructor registers the listener.
     */
    public NmsPacketHandler nmsHandler = (NmsPacketHandler) ReflectionUtils.newImplementation(NmsPacketHandler.class, this, false);
    static PacketManager instance;

    PacketManager()
    {
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketSendListener(this, Main.getInstance(), PacketType.Play.Server.MOUNT));
    }

    public static NmsPacketHandler getNmsHandler()
    {
        // Throws a NullPointerException if init has not run yet; check isReady first.
        return instance.nmsHandler;
    }

    public static boolean isReady()
    {
        return instance != null && instance.nmsHandler != null;
    }

    /**
     * Each call builds a new manager and registers one more listener.
     */
    public static void init()
    {
        instance = new PacketManager();
    }

    public static boolean isHidden(Player p)
    {
        return PacketManager.hiddenPlayers.containsKey(p);
    }

    public static void setHidden(Player p, boolean hide)
    {
        // hide=true adds the player to the map and hide=false removes them, so isHidden returns
        // the last flag passed.
        if (hide)
            PacketManager.hiddenPlayers.put(p, true);
        else
        {
            PacketManager.hiddenPlayers.remove(p);
        }
    }

    public static boolean isVanished(Player player)
    {
        if (player.isInvisible())
            return true;

        // Metadata is only checked when vanish support is enabled in settings.
        if (Settings.vanishSupport)
        {
            for (MetadataValue meta : player.getMetadata("vanished"))
            {
                if (meta.asBoolean())
                    // Vanish Present
                    return true;
            }
        }

        return player.isInvisible();
    }

    public static Object sendIntPacket(Object packet, int value)
    {
        return getNmsHandler().createMountPacket(packet, value);
    }

    /**
     * The passengers a mount packet of the 1.20.6+ adapters writes: with merge, the ones recorded for
     * the vehicle plus the given ones, without duplicates; otherwise only the given ones. The result is
     * recorded for the vehicle.
     */
    public static int[] mergePassengers(int vehicle, int[] passengers, boolean merge)
    {
        if (merge)
            passengers = IntArrays.distinct(ArrayUtils.addAll(entityPassengers.get(vehicle), passengers));
        entityPassengers.put(vehicle, passengers);
        return passengers;
    }

    /**
     * Drops a passenger from the list recorded for the vehicle. For one player only (forOnePlayer),
     * the others still see it riding, so the record stays.
     */
    public static void removePassenger(int vehicle, int passenger, boolean forOnePlayer)
    {
        int[] passengers = entityPassengers.get(vehicle);
        if (forOnePlayer || passengers == null)
            return;
        entityPassengers.put(vehicle, ArrayUtils.removeElement(passengers, passenger));
    }
}
