/*
 * Static geometry helpers for Bukkit locations: moving along a yaw, eased and angular
 * interpolation, the yaw between two points, box and distance checks, view distance in blocks and
 * listing the players of a world. moveRelativeToYaw, smoothTowards and offsetFromLocation change
 * the Location passed in instead of returning a new one.
 */
package dev.lone.cosmeticscore.main;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.IntRange;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

public class RotationUtil
{

    public static final int CHUNK_SIZE = 16;

    /**
     * Moves loc on the horizontal plane: forward runs along (cos yaw, sin yaw) and strafe along
     * (-sin yaw, cos yaw). Example: yaw 90, forward 2, strafe 1 gives addX -1 and addZ 2; y and
     * the rotation are unchanged.
     */
    public static void moveRelativeToYaw(Location loc, double strafe, double forward)
    {
        final double yawRad = Math.toRadians(loc.getYaw());
        final double sin = Math.sin(yawRad);
        final double cos = Math.cos(yawRad);

        final double addX = forward * cos - strafe * sin;
        final double addZ = forward * sin + strafe * cos;
        loc.add(addX, 0, addZ);
    }

    /**
     * Cosine easing rather than a straight line: f goes from 0 at perc 0 to 1 at perc 1, with 0.5
     * in the middle. Example: start 0, end 10, perc 0.25 gives f of about 0.146 and a result of
     * about 1.46.
     */
    public static double lerp(double start, double end, double perc)
    {
        double f = (1 - Math.cos(perc * Math.PI)) / 2;
        return (start * (1 - f) + end * f);
    }

    /**
     * Linear step along the shorter arc: when the gap exceeds 180 degrees the target is shifted by
     * 360. Example: from 350 to 10 the gap is -340, so the target becomes 370; perc 0.25 gives
     * 355, and perc 1 gives 370, normalized to 10.
     */
    public static double lerpAngle(double currentAngle, double toAngle, double perc)
    {
        double angle;
        double angle3 = toAngle - currentAngle;
        if (Math.abs(angle3) > 180)
        {
            angle = angle3 > 0 ? -360 : 360;
        }
        else
        {
            angle = 0;
        }
        return normalizeAngle(currentAngle + perc * (toAngle + angle - currentAngle));
    }

    /**
     * Brings the angle into 0 to 360; 360 itself is kept, since only values above 360 are reduced.
     */
    public static double normalizeAngle(double angle)
    {
        while (angle > 360)
        {
            angle -= 360;
        }
        while (angle < 0)
        {
            angle += 360;
        }
        return angle;
    }

    public static boolean isNearZero(Vector v)
    {
        // Exact comparison, so any tiny non-zero component returns false.
        return v.getX() == 0 && v.getY() == 0 && v.getZ() == 0;
    }

    /**
     * Converts the atan2 heading to yaw by subtracting 90 degrees, then lifts negative results
     * into range. Example: loc2 straight along +z gives 0, and along +x gives -90, returned as
     * 270.
     */
    public static double getYawBetween(Location loc1, Location loc2)
    {
        double dx = loc2.getX() - loc1.getX();
        double dz = loc2.getZ() - loc1.getZ();

        double yaw2 = Math.atan2(dz, dx);
        double yaw = Math.toDegrees(yaw2) - 90;
        if (yaw < 0)
        {
            yaw += 360;
        }
        return yaw;
    }

    public static void smoothTowards(Location loc1, Location loc2, double perc)
    {
        loc1.setX(lerp(loc1.getX(), loc2.getX(), perc));
        loc1.setY(lerp(loc1.getY(), loc2.getY(), perc));
        loc1.setZ(lerp(loc1.getZ(), loc2.getZ(), perc));
    }

    /**
     * True if the teleport keeps X and Z and changes Y not at all or only by a tiny offset.
     */
    public static boolean isStationaryTeleport(PlayerTeleportEvent event)
    {
        // X and Z are compared with exact equality; the Y window is a fixed narrow band.
        return event.getFrom().getX() == event.getTo().getX() &&
               event.getFrom().getZ() == event.getTo().getZ() &&
               (
                       event.getFrom().getY() == event.getTo().getY() ||
                       (
                               event.getTo().getY() - event.getFrom().getY() >= 0.00490000005811452913
                               &&
                               event.getTo().getY() - event.getFrom().getY() <= 0.00509000010788440704
                       )
               );
    }

    public static boolean isInBox(Location loc, Location minLoc, Location maxLoc)
    {
        // IntRange turns these doubles into ints, and containsInteger does the same to the tested
        // value, so fractions are truncated: x 4.9 with bounds 0 and 4 counts as inside.
        IntRange xRange = new IntRange(minLoc.getX(), maxLoc.getX());
        IntRange yRange = new IntRange(minLoc.getY(), maxLoc.getY());
        IntRange zRange = new IntRange(minLoc.getZ(), maxLoc.getZ());

        return xRange.containsInteger(loc.getX()) &&
               yRange.containsInteger(loc.getY()) &&
               zRange.containsInteger(loc.getZ());
    }

    public static int getViewDistanceBlocks(World world)
    {
        // Chunks times 16; a view distance of 10 gives 160 blocks.
        return world.getViewDistance() * CHUNK_SIZE;
    }

    public static int getViewDistance(Location loc)
    {
        return getViewDistanceBlocks(loc.getWorld());
    }

    public static Location offsetFromLocation(Location loc, double y)
    {
        loc.setY(loc.getY() + y);
        return loc;
    }

    public static double distanceXZ(Location loc1, Location loc2)
    {
        return Math.sqrt(distanceXZSquared(loc1, loc2));
    }

    private static double distanceXZSquared(Location loc1, Location loc2)
    {
        // Both locations need a world, and it must be the same world instance, otherwise
        // IllegalArgumentException is thrown.
        if (loc1.getWorld() == null || loc2.getWorld() == null)
        {
            throw new IllegalArgumentException("Cannot measure distance to a null world");
        }
        if (loc2.getWorld() != loc1.getWorld())
        {
            throw new IllegalArgumentException(
                    "Cannot measure distance between " + loc1.getWorld().getName() + " and " + loc2.getWorld()
                            .getName());
        }

        return NumberConversions.square(loc1.getX() - loc2.getX()) + NumberConversions.square(loc1.getZ() - loc2.getZ());
    }

    /**
     * Returns a raw List holding the online players whose world equals the given one.
     */
    public static List getPlayersInWorld(World world)
    {
        List list = new ArrayList();
        for (Player player : Bukkit.getServer().getOnlinePlayers())
        {
            if (player.getWorld().equals(world))
            {
                list.add(player);
            }
        }
        return list;
    }

}
