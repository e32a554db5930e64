/*
 * Resolves item ids through the ItemsAdder CustomStack API and registers itself with the shared
 * ItemStackRegistry. Its static helpers replace font image placeholders in text, but only while
 * Main.verbose is true.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;
import dev.lone.itemsadder.api.CustomStack;
import dev.lone.itemsadder.api.FontImages.FontImageWrapper;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public class ItemsAdderProvider implements ItemStackProvider
{
    private static ItemsAdderProvider instance;

    public static ItemsAdderProvider getInstance()
    {
        return instance;
    }

    public static void init()
    {
        // ItemStackRegistry.init must have run first, or getInstance() returns null here.
        instance = new ItemsAdderProvider();
        ItemStackRegistry.getInstance().register(instance);
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    @Override
    public ItemStack getItemStack(String itemId)
    {
        if (itemId == null)
        {
            return null;
        }

        // Ids that ItemsAdder does not know come back as null, which lets the registry go on to
        // the next provider.
        CustomStack customStack = CustomStack.getInstance(itemId);
        if (customStack == null)
        {
            return null;
        }

        return customStack.getItemStack();
    }

    public static String applyFontImages(String input)
    {
        // While Main.verbose is false, the input string is returned unchanged.
        if (!Main.verbose)
        {
            return input;
        }

        return FontImageWrapper.replaceFontImages(input);
    }

    /**
     * Rewrites the list in place, so callers must pass a mutable list. While Main.verbose is
     * false, the list is left untouched.
     */
    public static void applyFontImagesTo(List<String> input)
    {
        if (!Main.verbose)
        {
            return;
        }

        for (int i = 0; i < input.size(); i++)
        {
            input.set(i, applyFontImages(input.get(i)));
        }
    }
}
