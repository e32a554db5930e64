// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.FontImages.FontImageWrapper): replaces ":name:" tags in
// text with the font image's characters, from an in-memory registry the stand-in ItemsAdder plug-in fills.
package dev.lone.itemsadder.api.FontImages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontImageWrapper
{
    private static final Map<String, String> REGISTRY = new ConcurrentHashMap<>();

    /** Registers (or replaces) the characters shown for ":name:". */
    public static void register(String name, String characters)
    {
        REGISTRY.put(name, characters);
    }

    public static String replaceFontImages(String text)
    {
        String result = text;
        for (Map.Entry<String, String> image : REGISTRY.entrySet())
            result = result.replace(":" + image.getKey() + ":", image.getValue());
        return result;
    }
}
