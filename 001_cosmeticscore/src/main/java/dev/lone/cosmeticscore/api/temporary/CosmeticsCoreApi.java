package dev.lone.cosmeticscore.api.temporary;

import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.EntityCosmetics;
import dev.lone.cosmeticscore.main.EquippedCosmetic;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Static entry points over the main manager; returned lists are fresh copies.
 */
public class CosmeticsCoreApi
{

    /**
     * Creates a new cosmetic accessor that can be used to equip/unequip the cosmetic.
     *
     * @param entity the entity that has/will have the cosmetic equipped.
     * @return cosmetic accessor instance
     */
    public static CosmeticAccessor newCosmeticAccessor(String key, Entity entity)
    {
        // Does not check that the key is registered; use isCosmeticRegistered first.
        return new CosmeticAccessor(key, entity);
    }

    /**
     * Whether the cosmetic key is registered via configuration.
     */
    public static boolean isCosmeticRegistered(String key)
    {
        return CosmeticsManager.instance.cosmeticDefinitions.containsKey(key);
    }

    /**
     * Gets all registered cosmetics key. A copy of the list kept by main.
     */
    public static List getCosmeticsKeysCopy()
    {
        // Copying the key set keeps later changes to the definitions from showing up in the
        // returned list.
        return new ArrayList<>(CosmeticsManager.instance.cosmeticDefinitions.keySet());
    }

    /**
     * Whether the player is currently using main's wardrobe system.
     */
    public static boolean isInWardrobe(Player player)
    {
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(player);
        // Players the manager has no cosmetics state for are treated as not in the wardrobe.
        if (entityCosmetics == null)
            return false;
        return entityCosmetics.isInWardrobe();
    }

    /**
     * Gets all currently equipped cosmetics keys that this player has. Modifying the list is not affecting main.
     */
    public static List getEquippedCosmeticsKeys(Player player)
    {
        List list = new ArrayList<>();
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(player);
        // An uninitialized player yields an empty list rather than null.
        if (entityCosmetics == null)
            return list;

        for (EquippedCosmetic cosmetic : entityCosmetics.getCosmetics())
        {
            list.add(cosmetic.getDefinition().key);
        }
        return list;
    }

    /**
     * Gets accessors for all equipped cosmetics that this player has. Modifying the list is not affecting main.
     */
    public static List getEquippedCosmeticsAccessors(Player player)
    {
        List list = new ArrayList<>();
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(player);
        if (entityCosmetics == null)
            return list;

        for (EquippedCosmetic cosmetic : entityCosmetics.getCosmetics())
        {
            // Each accessor looks the cosmetic up again by key, so it binds to the first instance
            // with that name.
            list.add(new CosmeticAccessor(cosmetic.getDefinition().key, player));
        }
        return list;
    }

}
