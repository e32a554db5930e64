/*
 * Stores each entity's cosmetics in its own YAML file under the plugin's wardrobes folder, named
 * by UUID. save rewrites the cosmetics section with one color per definition key plus
 * skip_tutorial, and load recreates the cosmetics the entity may wear and restores the flag, all
 * synchronously on the calling thread. A new CosmeticFile is built for every call, so no file
 * state is kept between calls.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;

public class WardrobeFilePersistence extends CosmeticsPersistence {

    /**
     * Nothing to release, since files are opened per call.
     */
    @Override
    public void close() {
    }

    @Override
    public void save(Entity entity) {
        CosmeticFile wardrobeFile = getWardrobeConfig(entity);

        Log.info("saving cosmetics of " + entity.getName() + " " + entity.getUniqueId());

        EntityCosmetics holder = getHolder(entity);
        if (holder == null) {
            return;
        }

        // Clearing the section first drops keys for cosmetics that are no longer equipped.
        wardrobeFile.set("cosmetics", (Object) null);
        for (EquippedCosmetic cosmetic : holder.getCosmetics()) {
            wardrobeFile.set("cosmetics." + cosmetic.getDefinition().key + ".color", cosmetic.getColor());
        }
        wardrobeFile.set("skip_tutorial", holder.enabled);
        wardrobeFile.save();
    }

    @Override
    public void load(Entity entity) {
        Log.info("loading cosmetics of " + entity.getName() + " " + entity.getUniqueId());

        // Unlike the MySQL backend, cosmetics already on the holder are not removed before
        // loading.
        EntityCosmetics holder = getHolder(entity);
        if (holder == null) {
            return;
        }

        CosmeticFile wardrobeFile = getWardrobeConfig(entity);
        ConfigurationSection cosmeticsFile = wardrobeFile.getSection("cosmetics");
        if (cosmeticsFile != null) {
            for (String key : cosmeticsFile.getKeys(false)) {
                Cosmetic cosmetic = (Cosmetic) CosmeticsManager.instance.cosmeticDefinitions.get(key);
                if (cosmetic == null) {
                    Log.warn("Can't find cosmetic " + key + " for owner " + holder.getEntity().getName() + " " + holder.getEntity().getUniqueId());
                    continue;
                }
                // A missing color reads as 0, the getInt default.
                int color = cosmeticsFile.getInt(key + ".color");
                if (CosmeticsManager.canWear(holder.getEntity(), cosmetic)) {
                    EquippedCosmetic equippedCosmetic = cosmetic.createCosmetic(holder.getEntity());
                    equippedCosmetic.setColor(color);
                }
            }
        }
        // Restored even when the file has no cosmetics section.
        holder.enabled = wardrobeFile.getBoolean("skip_tutorial");
    }

    private CosmeticFile getWardrobeConfig(Entity entity) {
        // Example: a UUID abc maps to the data folder's wardrobes/abc.yml.
        File file = new File(Main.getInstance().getDataFolder(), "wardrobes/" + entity.getUniqueId() + ".yml");
        CosmeticFile wardrobeFile = new CosmeticFile(Main.getInstance(),
                false,
                file.getAbsolutePath(),
                false,
                false);
        return wardrobeFile;
    }
}
