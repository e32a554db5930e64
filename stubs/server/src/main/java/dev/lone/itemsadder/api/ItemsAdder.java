// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.ItemsAdder): whether the item data has been loaded.
package dev.lone.itemsadder.api;

public final class ItemsAdder
{
    private static volatile boolean itemsLoaded;

    private ItemsAdder()
    {
    }

    public static boolean areItemsLoaded()
    {
        return itemsLoaded;
    }

    /** Called by the stand-in ItemsAdder plug-in once its items and entities are registered. */
    public static void setItemsLoaded(boolean loaded)
    {
        itemsLoaded = loaded;
    }
}
