// Stand-in for the Bukkit API (org.bukkit.util.Vector): a mutable 3D vector.
package org.bukkit.util;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Mutable 3D vector; each arithmetic method changes this instance and returns it for chaining.
 */
public class Vector implements Cloneable
{
    protected double x;
    protected double y;
    protected double z;

    public Vector()
    {
    }

    public Vector(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public Vector setX(double x)
    {
        this.x = x;
        return this;
    }

    public double getY()
    {
        return y;
    }

    public Vector setY(double y)
    {
        this.y = y;
        return this;
    }

    public double getZ()
    {
        return z;
    }

    public Vector setZ(double z)
    {
        this.z = z;
        return this;
    }

    public Vector add(Vector vec)
    {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        return this;
    }

    public Vector subtract(Vector vec)
    {
        x -= vec.x;
        y -= vec.y;
        z -= vec.z;
        return this;
    }

    public Vector multiply(double m)
    {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double dot(Vector other)
    {
        return x * other.x + y * other.y + z * other.z;
    }

    public double length()
    {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared()
    {
        return x * x + y * y + z * z;
    }

    /** Scales to length 1 (a zero vector gives NaN components). */
    public Vector normalize()
    {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public Location toLocation(World world)
    {
        return new Location(world, x, y, z);
    }

    @Override
    public Vector clone()
    {
        try
        {
            return (Vector) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        // Components must match exactly in this stub, unlike Bukkit, which counts components
        // within a small epsilon as equal.
        return obj instanceof Vector o && Double.compare(x, o.x) == 0 && Double.compare(y, o.y) == 0 && Double.compare(z, o.z) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString()
    {
        return x + "," + y + "," + z;
    }
}
