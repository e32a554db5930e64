// Stand-in for the Bukkit API (org.bukkit.Location): a world position with yaw and pitch.
package org.bukkit;

import java.util.Objects;

import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

/**
 * Mutable world position whose add and subtract change this instance and return it, so callers
 * clone first when the original must be kept.
 */
public class Location implements Cloneable
{
    /**
     * Holds a strong reference, unlike Bukkit, which keeps the world behind a weak reference.
     */
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z)
    {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch)
    {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld()
    {
        return world;
    }

    public void setWorld(World world)
    {
        this.world = world;
    }

    /** True when the location has a world and the server still has that world loaded. */
    public boolean isWorldLoaded()
    {
        // Tests that the server still maps this world's name to the same instance and is false
        // while no server is set, unlike Bukkit, which looks the world up by its unique id and
        // needs a running server.
        return world != null && Bukkit.getServer() != null && Bukkit.getWorld(world.getName()) == world;
    }

    public double getX()
    {
        return x;
    }

    public void setX(double x)
    {
        this.x = x;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public double getZ()
    {
        return z;
    }

    public void setZ(double z)
    {
        this.z = z;
    }

    public float getYaw()
    {
        return yaw;
    }

    public void setYaw(float yaw)
    {
        this.yaw = yaw;
    }

    public float getPitch()
    {
        return pitch;
    }

    public void setPitch(float pitch)
    {
        this.pitch = pitch;
    }

    public int getBlockX()
    {
        return NumberConversions.floor(x);
    }

    public int getBlockY()
    {
        return NumberConversions.floor(y);
    }

    public int getBlockZ()
    {
        return NumberConversions.floor(z);
    }

    /** Unit vector the yaw and pitch point to (yaw 0 looks to +z, pitch 90 looks down). */
    public Vector getDirection()
    {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double xz = Math.cos(pitchRad);
        return new Vector(-xz * Math.sin(yawRad), -Math.sin(pitchRad), xz * Math.cos(yawRad));
    }

    public Location add(double x, double y, double z)
    {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location add(Vector vec)
    {
        return add(vec.getX(), vec.getY(), vec.getZ());
    }

    public Location add(Location other)
    {
        checkSameWorld(other, "add");
        return add(other.x, other.y, other.z);
    }

    public Location subtract(double x, double y, double z)
    {
        return add(-x, -y, -z);
    }

    public Location subtract(Vector vec)
    {
        return add(-vec.getX(), -vec.getY(), -vec.getZ());
    }

    public Location subtract(Location other)
    {
        checkSameWorld(other, "subtract");
        return add(-other.x, -other.y, -other.z);
    }

    public double distance(Location other)
    {
        return Math.sqrt(distanceSquared(other));
    }

    /** Throws IllegalArgumentException when the other location is null or in another world. */
    public double distanceSquared(Location other)
    {
        checkSameWorld(other, "measure distance");
        return NumberConversions.square(x - other.x) + NumberConversions.square(y - other.y) + NumberConversions.square(z - other.z);
    }

    private void checkSameWorld(Location other, String what)
    {
        if (other == null)
            throw new IllegalArgumentException("Cannot " + what + " to a null location");
        if (other.world == null || world == null)
            throw new IllegalArgumentException("Cannot " + what + " to a location without a world");
        if (other.world != world)
            throw new IllegalArgumentException("Cannot " + what + " between " + world.getName() + " and " + other.world.getName());
    }

    public Vector toVector()
    {
        return new Vector(x, y, z);
    }

    @Override
    public Location clone()
    {
        try
        {
            return (Location) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Location other))
            return false;
        return Objects.equals(world, other.world)
                && Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(other.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(other.yaw)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(other.pitch);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString()
    {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
