package dev.lone.cosmeticscore.api.temporary;

import dev.lone.cosmeticscore.api.temporary.exceptions.CosmeticException;
import dev.lone.cosmeticscore.main.Cosmetic;
import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.EntityCosmetics;
import dev.lone.cosmeticscore.main.EquippedCosmetic;

import java.lang.ref.WeakReference;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Experimental Cosmetic Accessor.
 * Doesn't store anything, instead it interacts with the cosmetic API of main.
 */
public class CosmeticAccessor
{
    // Configuration about the cosmetic itself
    private final WeakReference<Cosmetic> internalSettings;

    // The actual cosmetic instance, may not exist
    private WeakReference<EquippedCosmetic> internalInstance;

    // The entity that has/will have the cosmetic equipped.
    private final WeakReference<Entity> holderEntity;

    /**
     * Creates a new cosmetic 'accessor' that can be used to equip/unequip a cosmetic.
     */
    CosmeticAccessor(String key, Entity entity)
    {
        // The definition may be absent for an unknown key; the weak reference then holds null and
        // the getters that read settings will fail.
        internalSettings = new WeakReference<>(CosmeticsManager.instance.cosmeticDefinitions.get(key));
        holderEntity = new WeakReference<>(entity);

        // Picks up an already equipped instance so isEquipped reflects the entity's current state
        // at creation time.
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(entity);
        if (entityCosmetics != null && entityCosmetics.hasCosmeticNamed(key))
        {
            EquippedCosmetic cosmetic = entityCosmetics.findCosmeticByName(key);
            internalInstance = new WeakReference<>(cosmetic);
        }
    }

    /**
     * Gets the cosmetic key.
     *
     * @return key
     */
    public String getKey()
    {
        return getInternalSettings().key;
    }

    /**
     * Whether the cosmetic is equipped/an instance is created.
     */
    public boolean isEquipped()
    {
        // Only checks that equip or construction set a reference; the referent may since have been
        // collected or removed from the entity.
        return internalInstance != null;
    }

    /**
     * Gets the entity that has the cosmetic.
     */
    public Entity getHolderEntity()
    {
        return holderEntity.get();
    }

    /**
     * Creates a new internal instance and equips it the holder entity.
     */
    public void equip()
    {
        if (!isHolderEntityValid())
            throw new CosmeticException("Holder entity is not valid!");

        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(holderEntity.get());
        if (entityCosmetics == null)
            throw new CosmeticException("Holder entity is not initialized!");

        // The accessor keeps only a weak reference; the entity's cosmetic list is what keeps the
        // new instance alive.
        internalInstance = new WeakReference<>(
            getInternalSettings()
                .createCosmetic(entityCosmetics.entity));
    }

    /**
     * Removes the internal instance from the entity.
     */
    public void unequip()
    {
        if (!isHolderEntityValid())
        {
            throw new CosmeticException("Holder entity is not valid!");
        }
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(holderEntity.get());
        if (entityCosmetics == null)
        {
            throw new CosmeticException("Holder entity is not initialized!");
        }
        // Throws if the cosmetic was never equipped, since internalInstance is then null; the
        // reference itself is cleared after removal.
        entityCosmetics.removeCosmetic(internalInstance.get());
        internalInstance = null;
    }

    /**
     * Whether the holder entity is valid.
     */
    public boolean isHolderEntityValid()
    {
        Entity entity = holderEntity.get();
        // Both a collected entity and one the server reports as no longer valid count as invalid.
        return entity != null && entity.isValid();
    }

    /**
     * Gets the display name.
     */
    public String getDisplayName()
    {
        return getInternalSettings().displayName;
    }

    /**
     * Whether the cosmetic is dyeable.
     */
    public boolean isDyeable()
    {
        return getInternalSettings().dyeEnabled;
    }

    /**
     * Gets an itemstack to use in cosmetic GUIs.
     *
     * @return the GUI item stack
     */
    public ItemStack getGuiModelItem()
    {
        return getInternalSettings().guiItem;
    }

    /**
     * Sets the cosmetic's color.
     *
     * @param color rgb color
     */
    public void setColor(int color)
    {
        getInternalCosmetic().setColor(color);
    }

    /**
     * Gets the cosmetic's color.
     *
     * @return rgb color
     */
    public int getColor()
    {
        return getInternalCosmetic().getColor();
    }

    Cosmetic getInternalSettings()
    {
        return internalSettings.get();
    }

    EquippedCosmetic getInternalCosmetic()
    {
        // Setting or reading color requires equip() or an existing instance found at construction.
        if (internalInstance == null)
            throw new CosmeticException("Cosmetic is not equipped!");

        return internalInstance.get();
    }
}
