/*
 * Stores each entity's cosmetics as one JSON document per UUID in MySQL through MysqlDatabase.
 * save turns the holder's equipped cosmetics (key to color) plus the skip_tutorial flag into JSON
 * and writes it asynchronously, printing any error. load clears the holder at once, fetches the
 * row off-thread, then rebuilds cosmetics from their definitions inside Scheduler.run, honoring
 * CosmeticsManager.canWear. Connection settings are read once in the constructor from the
 * save.mysql keys.
 */
package dev.lone.cosmeticscore.main;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.bukkit.entity.Entity;

public class MysqlCosmeticsPersistence extends CosmeticsPersistence {
    /**
     * HTML escaping is off, so characters such as < or = in keys are stored literally instead of
     * as unicode escapes.
     */
    static Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    MysqlDatabase database;

    public MysqlCosmeticsPersistence() {
        this.database = new MysqlDatabase(
                dev.lone.cosmeticscore.Settings.getInstance().getRaw("save.mysql.url"),
                dev.lone.cosmeticscore.Settings.getInstance().getRaw("save.mysql.username"),
                dev.lone.cosmeticscore.Settings.getInstance().getRaw("save.mysql.password"),
                dev.lone.cosmeticscore.Settings.getInstance().getRaw("save.mysql.table")
        );
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void save(Entity entity) {
        Log.info("saving cosmetics of " + entity.getName() + " " + entity.getUniqueId());

        EntityCosmetics holder = getHolder(entity);
        if (holder == null) {
            return;
        }

        // Document shape: cosmetics maps each definition key to an object holding color, next to a
        // boolean skip_tutorial; this is the same shape MysqlDatabase returns for a missing row.
        JsonObject root = new JsonObject();
        JsonObject cosmeticsJsonObject = new JsonObject();
        for (EquippedCosmetic cosmetic : holder.getCosmetics()) {
            String key = cosmetic.getDefinition().key;
            JsonObject info = new JsonObject();
            info.addProperty("color", cosmetic.getColor());
            // Cosmetics sharing a definition key collapse to one entry, and the later one's color
            // wins.
            cosmeticsJsonObject.add(key, info);
        }
        root.add("cosmetics", cosmeticsJsonObject);
        root.addProperty("skip_tutorial", holder.enabled);
        // The future is not waited on, so save returns before the row is written and failures are
        // only printed.
        database.save(entity.getUniqueId().toString(), GSON.toJson(root))
            .exceptionally(e -> {
                e.printStackTrace();
                return "null";
            }).thenAccept(s -> {
            });
    }

    @Override
    public void load(Entity entity) {
        Log.info("loading cosmetics of " + entity.getName() + " " + entity.getUniqueId());

        EntityCosmetics holder = getHolder(entity);
        if (holder == null) {
            return;
        }

        // Cleared synchronously before the query, so the entity shows no cosmetics until the
        // asynchronous result is applied.
        holder.removeAllCosmetics();

        MysqlCosmeticsPersistence.this.database.load(entity.getUniqueId().toString())
            .exceptionally(e -> {
                    e.printStackTrace();
                    // On a failed query the text null is passed on; Gson parses it to a null root,
                    // so reading cosmetics throws and the catch below prints it, leaving the
                    // holder empty.
                    return "null";
            })
            .thenAccept(result ->
                    Scheduler.run(()-> {
                        try {
                            Log.info(entity.getName() + ": " + result);
                            JsonObject root = GSON.fromJson(result, JsonObject.class);

                            JsonObject cosmeticsJsonObject = root.getAsJsonObject("cosmetics");
                            for (Map.Entry<String, JsonElement> entry : cosmeticsJsonObject.entrySet()) {
                                String key = entry.getKey();
                                // Keys are looked up in the currently loaded definitions; a stored
                                // key with no definition is skipped with a warning.
                                Cosmetic cosmetic = (Cosmetic) CosmeticsManager.instance.cosmeticDefinitions.get(key);
                                if (cosmetic == null) {
                                    Log.warn("Can't find cosmetic " + key + " for owner " + holder.getEntity().getName() + " " + holder.getEntity().getUniqueId());
                                    continue;
                                }

                                JsonObject info = entry.getValue().getAsJsonObject();
                                // An entry without a color field throws here and aborts the rest
                                // of the load, including the skip_tutorial restore.
                                int color = info.get("color").getAsInt();

                                if (CosmeticsManager.canWear(holder.getEntity(), cosmetic)) {
                                    // createCosmetic registers the new cosmetic with the holder
                                    // itself, so nothing is added here.
                                    EquippedCosmetic equippedCosmetic = cosmetic.createCosmetic(holder.getEntity());
                                    equippedCosmetic.setColor(color);

                                    Log.info(entity.getName() + " instantiated " + equippedCosmetic.getDefinition().key);
                                } else {
                                    Log.info(entity.getName() + " no permission to instantiate " + cosmetic.key);
                                }
                            }
                            // Read after the cosmetics loop, so an exception in the loop leaves
                            // enabled unchanged.
                            holder.enabled = root.get("skip_tutorial").getAsBoolean();
                            Log.info("Finished loading cosmetics of " + entity.getName() + " " + entity.getUniqueId());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    })
            );
    }
}
