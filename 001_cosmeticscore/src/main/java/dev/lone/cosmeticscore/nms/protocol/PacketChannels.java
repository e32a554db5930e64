package dev.lone.cosmeticscore.nms.protocol;

import com.comphenix.protocol.wrappers.MinecraftKey;

import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import java.awt.Color;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The debug marker channels of the client (game-test markers): a coloured, labelled box on a
 * block, and clearing all of them.
 */
public class PacketChannels
{
    public static final MinecraftKey MAIN_CHANNEL = new MinecraftKey("minecraft", "debug/game_test_add_marker");
    public static final MinecraftKey EMPTY_CHANNEL = new MinecraftKey("minecraft", "debug/game_test_clear");

    /**
     * How long a marker stays, in milliseconds, unless cleared earlier.
     */
    static final int MARKER_DURATION = 10000;

    /**
     * The location is rounded down to a block. color is an ARGB int such as the one toColorCode
     * returns.
     */
    public static void showMarker(Player player, Location location, int color, String label)
    {
        // MARKER_DURATION is passed as the maxDistance argument of sendCustomPayload.
        PacketHelper.getHandler().sendCustomPayload(player, location, color, MARKER_DURATION, label);
    }

    /**
     * Clears every marker the player sees.
     */
    public static void hideMarker(Player player)
    {
        PacketHelper.getHandler().sendEmptyPayload(player);
    }

    /**
     * The colour as the marker's ARGB int.
     */
    public static int toColorCode(Color color)
    {
        // The top byte is alpha, so an opaque Color.RED gives 0xFFFF0000, which is -65536 as an
        // int.
        return color.getRGB();
    }
}
