/*
 * Picks and holds the single storage backend for entity cosmetics, MySQL or per-entity files
 * depending on Settings.useMysql, and gives subclasses a shared holder lookup. getInstance creates
 * the backend lazily on its first call, so the setting must be final by then.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.entity.Entity;

public abstract class CosmeticsPersistence {
    static CosmeticsPersistence instance;

    public static CosmeticsPersistence getInstance() {
        if (instance == null) {
            if(dev.lone.cosmeticscore.Settings.useMysql){
                instance = new MysqlCosmeticsPersistence();
            } else {
                instance = new WardrobeFilePersistence();
            }
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public abstract void close();

    public abstract void save(Entity entity);

    public abstract void load(Entity entity);

    /**
     * Returns null silently when the entity has no holder, or with a warning when the holder has
     * lost its entity; subclasses then skip the save or load.
     */
    protected EntityCosmetics getHolder(Entity entity) {
        EntityCosmetics holder = CosmeticsManager.instance.getCosmetic(entity);
        if (holder == null) {
            return null;
        }

        if(holder.getEntity() == null){
            Log.warn("Error while handling cosmetics save/load, owner is null!");
            return null;
        }

        return holder;
    }
}
