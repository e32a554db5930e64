/*
 * A mutable x, y, z triple with conversions to a Bukkit Vector and Location and distance helpers.
 * set and subtract change this instance in place, so callers that must keep the original take a
 * copy first.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.Location;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

public class Position
{

    public double x;
    public double y;
    public double z;

    public Position(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Position()
    {
    }

    public Position(Location loc)
    {
        this.x = loc.getX();
        this.y = loc.getY();
        this.z = loc.getZ();
    }

    public Vector toVector()
    {
        return new Vector(x, y, z);
    }

    public void set(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString()
    {
        return "VecF{" +
               "x=" + x +
               ", y=" + y +
               ", z=" + z +
               '}';
    }

    public Position copy()
    {
        return new Position(x, y, z);
    }

    /**
     * Euclidean distance; distanceXZTo drops y. Example: (0,5,0) to (3,9,4) gives sqrt(41), about
     * 6.4, in 3D and 5 on XZ.
     */
    public double distanceTo(Position to)
    {
        return Math.sqrt(
                NumberConversions.square(this.x - to.x) +
                NumberConversions.square(this.y - to.y) +
                NumberConversions.square(this.z - to.z)
        );
    }

    public double distanceXZTo(Position to)
    {
        return Math.sqrt(
                NumberConversions.square(this.x - to.x) +
                NumberConversions.square(this.z - to.z)
        );
    }

    /**
     * The Location has a null world, so only its coordinates are meaningful.
     */
    public Location toLocation2()
    {
        return toVector().toLocation(null);
    }

    /**
     * Returns this so calls can be chained; the argument is not modified.
     */
    public Position subtract(Position A)
    {
        this.x -= A.x;
        this.y -= A.y;
        this.z -= A.z;
        return this;
    }
}
