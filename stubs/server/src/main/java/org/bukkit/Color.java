// Stand-in for the Bukkit API (org.bukkit.Color): an immutable RGB colour.
package org.bukkit;

/**
 * Immutable RGB colour that checks each channel against 0 to 255 and compares and hashes by the
 * packed 0xRRGGBB value.
 */
public final class Color
{
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color YELLOW = fromRGB(0xFFFF00);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue)
    {
        check(red, "red");
        check(green, "green");
        check(blue, "blue");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(int value, String name)
    {
        if (value < 0 || value > 255)
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    public static Color fromRGB(int red, int green, int blue)
    {
        return new Color(red, green, blue);
    }

    /** Throws IllegalArgumentException when bits above the lowest 24 are set. */
    public static Color fromRGB(int rgb)
    {
        if ((rgb >> 24) != 0)
            throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int getRed()
    {
        return red;
    }

    public int getGreen()
    {
        return green;
    }

    public int getBlue()
    {
        return blue;
    }

    public int asRGB()
    {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode()
    {
        return asRGB();
    }

    @Override
    public String toString()
    {
        return "Color:[rgb0x" + Integer.toHexString(asRGB()).toUpperCase() + "]";
    }
}
