/*
 * Resolves item ids by asking registered providers in turn. It keeps one shared instance, which
 * init creates before the three built-in providers register themselves.
 */
package dev.lone.cosmeticscore.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class ItemStackRegistry implements ItemStackProvider
{
    /**
     * Lookup order follows registration order.
     */
    private List providers = new ArrayList();
    private static ItemStackRegistry instance;

    public static ItemStackRegistry getInstance()
    {
        return instance;
    }

    /**
     * The instance must be assigned first, because each provider's init calls
     * getInstance().register. The calls below set lookup priority: plain material, then material
     * with model data, then ItemsAdder.
     */
    public static void init()
    {
        instance = new ItemStackRegistry();
        MaterialProvider.init();
        MaterialDataProvider.init();
        ItemsAdderProvider.init();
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

        ItemStack stack = null;
        for (int i = 0; i < providers.size(); i++)
        {
            stack = ((ItemStackProvider) providers.get(i)).getItemStack(itemId);
            if (stack != null)
            {
                break;
            }
        }
        return stack;
    }

    public void register(ItemStackProvider provider)
    {
        providers.add(provider);
    }
}
