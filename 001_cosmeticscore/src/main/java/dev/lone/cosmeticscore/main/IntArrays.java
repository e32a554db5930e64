/*
 * Parsing helpers for integers and colors, plus an int array deduplicator. parseColor accepts
 * either a packed RGB integer or a hex string, which it tidies and hands to parseAwtColor;
 * parseColorRgb packs the resulting color back into an int.
 */
package dev.lone.cosmeticscore.main;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Color;

public class IntArrays
{
    public static boolean isInteger(String str)
    {
        try
        {
            // Null, blanks, decimals and out-of-range values all make parseInt throw, so they
            // report false.
            Integer.parseInt(str);
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Null, or anything parseInt rejects, yields null.
     */
    public static Integer parseIntOrNull(String str)
    {
        if (!isInteger(str))
        {
            return null;
        }
        return Integer.parseInt(str);
    }

    public static Color parseColor(String input)
    {
        if (input == null)
        {
            return null;
        }
        String colorToParse;
        // A plain integer is taken as an already packed RGB value.
        if (isInteger(input))
        {
            return Color.fromRGB(Integer.parseInt(input));
        }
        else
        {
            // Hex input is tidied: ".0" and any other dots are removed, it is right-padded with
            // '0' to seven characters and given a leading '#'. Example: "FF88" becomes "#FF88000"
            // and "#FF88" becomes "#FF8800"; both are read as red 255, green 136, blue 0.
            if (input.endsWith(".0"))
            {
                input = input.replace(".0", "");
            }
            StringBuilder sb = new StringBuilder(input.replace(".", ""));
            while (sb.length() < 7)
            {
                sb.append("0");
            }
            colorToParse = sb.toString();
            if (!colorToParse.startsWith("#"))
            {
                colorToParse = "#" + colorToParse;
            }
        }

        java.awt.Color color = parseAwtColor(colorToParse);
        if (color == null)
        {
            return null;
        }
        return Color.fromRGB(color.getRed(), color.getGreen(), color.getBlue());
    }

    public static Integer parseColorRgb(String input)
    {
        Color color = parseColor(input);
        if (color == null)
        {
            return null;
        }
        return color.asRGB();
    }

    /**
     * Reads two hex digits each for red, green and blue, starting after the first character; input
     * that is too short or not hex prints the stack trace and yields null.
     */
    private static java.awt.Color parseAwtColor(String hex)
    {
        try
        {
            int startIdx = 1;
            int red = Integer.valueOf(hex.substring(startIdx, startIdx + 2), 16);
            int green = Integer.valueOf(hex.substring(startIdx + 2, startIdx + 4), 16);
            int blue = Integer.valueOf(hex.substring(startIdx + 4, startIdx + 6), 16);
            return new java.awt.Color(red, green, blue);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The result order follows HashSet iteration, not input order; for example {3, 1, 3} yields
     * two elements.
     */
    public static int[] distinct(int[] v)
    {
        Set<Integer> set = new HashSet<Integer>();
        for (int i : v)
        {
            set.add(i);
        }
        int[] result = new int[set.size()];
        int index = 0;
        for (int i : set)
        {
            result[index++] = i;
        }
        return result;
    }
}
