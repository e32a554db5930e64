/*
 * Keeps one EntityCosmetics holder per entity, indexed three ways (a list for ticking, a map by
 * UUID and a map by entity id), and drives the holders from four periodic tasks on a single
 * scheduler thread. The fast task ticks every holder. The medium task decides for each player
 * whether cosmetics are shown, hidden or sent into the wardrobe. The slow task updates who can see
 * each holder, and the slowest task keeps wardrobe players in preview mode. Loading reads YAML
 * definitions into an ordered map, tears down existing holders first, then recreates holders and
 * reloads saved cosmetics for online players; static helpers check the wear, UI and wardrobe-area
 * permissions.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;
import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.mount.PacketManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.Plugin;

public class CosmeticsManager
{
    public static CosmeticsManager instance; // Singleton
    PlayerCosmeticListener listener;
    public PlayerCosmeticsListener eventListener;

    /**
     * Holders in registration order; the tasks walk it by index on the scheduler thread, while
     * getOrCreate methods add entries and unregister removes them.
     */
    public final List<EntityCosmetics> cosmetics = Collections.synchronizedList(new ArrayList<>());
    /**
     * Main lookup from entity UUID to holder; the get, stop, teleport and refresh calls all go
     * through it.
     */
    public final Map<UUID, EntityCosmetics> cosmeticsByEntity = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lookup by numeric entity id for callers that only have an id; it is filled and cleared
     * together with the UUID map.
     */
    public final Map<Integer, EntityCosmetics> cosmeticsById = new ConcurrentHashMap<>();
    /**
     * Only true values are stored, because setToggled removes the entry on false, so a missing
     * entry reads as not toggled.
     */
    public final Map<UUID, Boolean> toggledPlayers = new ConcurrentHashMap<>();
    /**
     * Definitions by key in display order; reloadCosmetics rebuilds it and may replace the map
     * object.
     */
    public LinkedHashMap<String, Cosmetic> cosmeticDefinitions = new LinkedHashMap<>();
    /**
     * One thread runs all four periodic tasks, so their runs never overlap each other.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final int FAST_INTERVAL = 50;   // ~50 ms
    public static final int MEDIUM_INTERVAL = 100;   // ~100 ms
    public static final int SLOW_INTERVAL = 800;
    public static final int SLOWEST_INTERVAL = 1000;
    /**
     * Incremented at the end of each successful run of the fast, slow and slowest tasks.
     */
    public static int tickCount = 0;

    /**
     * Sets instance first, so it is already set when the listeners are registered and the tasks
     * start.
     */
    public CosmeticsManager(Plugin plugin) {
        instance = this;
        listener = new PlayerCosmeticListener();
        listener.register(plugin);
        eventListener = new PlayerCosmeticsListener();
        eventListener.register(plugin);

        // Fast ticking task, runs every 50 ms
        scheduler.scheduleAtFixedRate(() -> {
            // Each task catches every Throwable because a periodic task that throws is never run
            // again by the executor.
            try {
                for (int i = 0; i < cosmetics.size(); i++) {
                    cosmetics.get(i).tick();
                }
                tickCount++;
            } catch (Throwable t) {
                t.printStackTrace();;
            }
        }, 0, TimeUnit.MILLISECONDS.toNanos(FAST_INTERVAL), TimeUnit.NANOSECONDS);

        // Medium ticking task, runs every 100 ms
        scheduler.scheduleAtFixedRate(() -> {
            try {

                for (int i = 0; i < cosmetics.size(); i++) {
                    EntityCosmetics cosmetic = cosmetics.get(i);
                    // Null entries and holders that are in the wardrobe, specialized or locked are
                    // skipped by this task.
                    if (cosmetic == null ||
                        cosmetic.isInWardrobe() ||
                        cosmetic.isSpecialized() ||
                        cosmetic.isLocked())
                        continue;

                    Player p = cosmetic.getPlayer();
                    if (p == null)
                        continue;

                    // Visibility is rechecked for each viewer in the holder's world before the
                    // show/hide decision.
                    for (Player observer : cosmetic.getViewersInWorld()) {
                        cosmetic.checkVisibility(observer);
                    }

                    // Swimming or gliding only hides body cosmetics and skips the enable/disable
                    // decision for this run.
                    if (p.isSwimming() || p.isGliding())
                        cosmetic.hideBodyCosmetics();
                    else
                    {
                        // Any one of these conditions disables cosmetics; for example, a recently
                        // damaged player in an enabled world stays disabled until the tracker
                        // stops reporting recent damage.
                        if (p.isDead() ||
                            !p.isValid() ||
                            isToggled(p) ||
                            PacketManager.isVanished(p) ||
                            DamageTimeTracker.getInstance().wasRecentlyDamaged(p) ||
                            !isWorldEnabled(p.getWorld()))
                            cosmetic.disableCosmetics();
                        else
                        {
                            cosmetic.enableCosmetics();
                        }
                        // Body cosmetics are shown again whether the cosmetics were just enabled
                        // or disabled.
                        cosmetic.showBodyCosmetics();
                    }

                    // Spectators are never pulled into the wardrobe or pushed out of the enter
                    // area.
                    if (p.getGameMode() != GameMode.SPECTATOR)
                    {
                        World enterWorld = Settings.getEnterWorld();
                        // The enter area only counts in the configured enter world; a null enter
                        // world turns the check off.
                        if (enterWorld != null && enterWorld.equals(p.getWorld()) && Settings.isInEnterArea(p.getLocation()))
                        {
                            // Players without permission are pushed back to the exit location
                            if (canEnterWardrobeArea(p))
                            {
                                cosmetic.enterWardrobe();
                            }
                            else if (!Settings.isExitTooNear())
                            {
                                // The push-back is skipped when the exit is too near the area, and
                                // it runs through Scheduler.run rather than on this executor
                                // thread.
                                Scheduler.run(() -> {
                                    // Only x, y and z are copied from the exit, so the player
                                    // keeps their current world, yaw and pitch.
                                    Location l = p.getLocation();
                                    Location exitLocation = Settings.getExitLocation();
                                    l.setX(exitLocation.getX());
                                    l.setY(exitLocation.getY());
                                    l.setZ(exitLocation.getZ());
                                    p.teleport(l);
                                });
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();;
            }
        }, 0, TimeUnit.MILLISECONDS.toNanos(MEDIUM_INTERVAL), TimeUnit.NANOSECONDS);

        scheduler.scheduleAtFixedRate(() -> {
            try {
                for (int i = 0; i < cosmetics.size(); i++) {
                    EntityCosmetics cosmetic = cosmetics.get(i);
                    if (cosmetic.isSpecialized())
                        continue;

                    // Tracking range is read for each holder's own world, so holders in different
                    // worlds use their own range.
                    int viewDistance = PacketManager.getNmsHandler().getTrackingRange(cosmetic.getWorld());

                    Location loc = cosmetic.getLocation();
                    // updateVisibility receives the holder location and that range for each viewer
                    // in the same world.
                    for (Player p : cosmetic.getViewersInWorld()) {
                        cosmetic.updateVisibility(p, loc, viewDistance);
                    }
                }
                tickCount++;
            } catch (Throwable t) {
                t.printStackTrace();;
            }
        }, 0, TimeUnit.MILLISECONDS.toNanos(SLOW_INTERVAL), TimeUnit.NANOSECONDS);

        scheduler.scheduleAtFixedRate(() -> {
            try {

                for (int i = 0; i < cosmetics.size(); i++) {
                    EntityCosmetics cosmetic = cosmetics.get(i);
                    if (cosmetic.isSpecialized())
                        continue;

                    if (cosmetic.isFrozen())
                        continue;
                    // Each second a wardrobe player is put back into preview mode, and is reset
                    // whenever their open inventory is not a chest.
                    if (cosmetic.isInWardrobe() && cosmetic.getPlayer() != null)
                    {
                        PacketManager.getNmsHandler().setPreviewMode(cosmetic.getPlayer(), true);

                        if (cosmetic.getPlayer().getOpenInventory().getType() != InventoryType.CHEST)
                        {
                            PacketManager.getNmsHandler().resetPlayer(cosmetic.getPlayer());
                        }
                    }
                }
                tickCount++;
            } catch (Throwable t) {
                t.printStackTrace();;
            }
        }, 0, TimeUnit.MILLISECONDS.toNanos(SLOWEST_INTERVAL), TimeUnit.NANOSECONDS);
    }

    public boolean isToggled(Player p)
    {
        return toggledPlayers.getOrDefault(p.getUniqueId(), false);
    }

    public void setToggled(Player p, boolean state)
    {
        if (!state)
            toggledPlayers.remove(p.getUniqueId());
        else
            toggledPlayers.put(p.getUniqueId(), true);
    }

    /**
     * A riding player sends steer input instead of firing move events, so the holder's location
     * is updated from here to keep its movement state current. The caller has checked that the
     * player has a holder.
     */
    public void handleSteerVehicle(Player p)
    {
        getCosmetic(p).updateLocation();
    }

    private boolean isInEnabledWorld(Player p)
    {
        return Settings.isEnabledWorld(p.getWorld());
    }

    private boolean isWorldEnabled(World world)
    {
        return Settings.isEnabledWorld(world);
    }

    /**
     * Loads cosmetics and refreshes the online players.
     */
    public void loadCosmetics(Plugin plugin) {
        // Always refreshes players, so holders are saved and closed before definitions are reread.
        reloadCosmetics(plugin, true);
    }

    /**
     * Reads the cosmetic definitions from the cosmetics folder, sorted by key unless an explicit order is given.
     */
    public void reloadCosmetics(Plugin plugin, boolean refreshConnectedPlayers)
    {
        // Existing holders are torn down before definitions change; refresh also closes wardrobes
        // and saves each player's cosmetics.
        if (refreshConnectedPlayers)
            refreshAllPlayers();
        else
            unbindAllPlayers();

        // Priority keys from every file, joined in file listing order.
        List<String> cosmeticsPriorityOrder = new ArrayList<>();

        // Cleared in place, so anyone holding the current map sees it empty until the rebuild
        // finishes.
        cosmeticDefinitions.clear();
        for (File f : (List<File>) listCosmeticFiles())
        {
            CosmeticFile cf = new CosmeticFile(plugin, false, f.toPath().toString(), false, false);
            HashSet<Cosmetic> dfs = CosmeticLoader.loadCosmetics(cf);
            for (Cosmetic cosmetic : dfs) {
                // A key defined in more than one file keeps the definition loaded last.
                cosmeticDefinitions.put(cosmetic.key, cosmetic);
            }
            cosmeticsPriorityOrder.addAll(CosmeticLoader.getCosmeticsOrder(cf));
        }
        // TreeMap sorts keys in natural String order, and the sorted entries are then copied back
        // into the linked map.
        TreeMap<String, Cosmetic> sortedDefinitions = new TreeMap<>(cosmeticDefinitions);

        cosmeticDefinitions.clear();
        cosmeticDefinitions.putAll(sortedDefinitions);

        // Example: keys a, b, c with priority list [c, x] give c first, skip x as unknown, then
        // add a and b through putIfAbsent in sorted order. A key listed twice stays at its first
        // position.
        if (!cosmeticsPriorityOrder.isEmpty())
        {
            LinkedHashMap<String, Cosmetic> fixedOrder = new LinkedHashMap<>();
            for (String ck : cosmeticsPriorityOrder)
            {
                Cosmetic def = cosmeticDefinitions.get(ck);
                if (def == null)
                {
                    continue;
                }
                fixedOrder.put(ck, def);
            }
            cosmeticDefinitions.forEach(fixedOrder::putIfAbsent);
            cosmeticDefinitions.clear();
            // The field is replaced by the new map; the old map object has just been cleared.
            cosmeticDefinitions = fixedOrder;
        }

        // Recreates holders and reloads saved cosmetics for every online player against the new
        // definitions.
        refreshAllPlayerViews();
    }

    public void reloadConfig()
    {
        Settings.reload();
        eventListener.reload(Main.getInstance());
    }

    public static boolean isLoaded()
    {
        // True from construction until shutdown sets instance back to null.
        return instance != null;
    }

    public static void initialize(Plugin plugin)
    {
        // The constructor stores itself in instance, which the next lines rely on.
        new CosmeticsManager(plugin);
        // With verbose off, definitions load at once without saving players first; otherwise only
        // the listener init runs and definitions are not loaded here.
        if (!Main.verbose)
            instance.reloadCosmetics(plugin, false);
        else
            ItemsAdderListener.init();
    }

    public void refreshAllPlayers()
    {
        // Saves and removes every online player's holder; refreshPlayer skips players without one.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers())
        {
            refreshPlayer(onlinePlayer);
        }
    }

    /**
     * Does nothing for players without a holder; otherwise closes any wardrobe, saves the
     * player's cosmetics and removes the holder.
     */
    public void refreshPlayer(Player p)
    {
        EntityCosmetics cosmetic = getCosmetic(p);
        if (cosmetic == null)
            return;

        // The wardrobe is closed before the player is saved and unregistered.
        if (cosmetic.isInWardrobe()) {
            cosmetic.closeWardrobe(true);
        }
        CosmeticsPersistence.getInstance().save(p);
        unregister(p);
    }

    public void unbindAllPlayers()
    {
        // Unlike refreshAllPlayers, this removes holders without saving the players first.
        for (Player pl : Bukkit.getOnlinePlayers()) {
            unregister(pl);
        }
    }

    private void refreshAllPlayerViews()
    {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        for (Player pl : onlinePlayers) {
            createCosmeticFor(pl);
            notifyWorldCosmetics(pl);
        }
    }

    public void shutdown()
    {
        // Stops further periodic runs; a run already in progress is not interrupted.
        scheduler.shutdown();
        // Each holder's wardrobe is closed and every equipped cosmetic despawned, but the holders
        // stay in the indexes.
        for (int i = 0; i < cosmetics.size(); i++) {
            EntityCosmetics cosmeticsHolder = cosmetics.get(i);
            if (cosmeticsHolder.isInWardrobe())
                cosmeticsHolder.closeWardrobe(true);
            for (EquippedCosmetic cosmetic : cosmeticsHolder.getCosmetics()) {
                cosmetic.despawn();
            }
            cosmeticsHolder.getCosmetics().clear();
        }
        // Persistence is closed only if it was ever set up.
        if (CosmeticsPersistence.isInitialized())
        {
            CosmeticsPersistence.getInstance().close();
        }
        instance = null;
    }

    public void notifyWorldCosmetics(Player p)
    {
        for (int i = 0; i < cosmetics.size(); i++) {

            EntityCosmetics cosmetic = cosmetics.get(i);
            // The player's own holder is skipped by comparing its entity by reference.
            if (p == cosmetic.entity)
                continue;

            // Only holders in the player's world are shown to them, each cosmetic in list order.
            if (p.getLocation().getWorld().equals(cosmetic.entity.getWorld()))
            {
                List<EquippedCosmetic> cc = cosmetic.getCosmetics();
                for (int j = 0; j < cc.size(); j++) {
                    cc.get(j).showTo(p);
                }
            }
        }
    }

    public void unregister(Entity en)
    {
        EntityCosmetics cosmetic = this.cosmeticsByEntity.get(en.getUniqueId());
        if (cosmetic != null)
        {
            // Wardrobe is closed before cosmetics are removed, and each is despawned once before the
            // list is cleared.
            cosmetic.closeWardrobe(true);
            cosmetic.removeAllCosmetics();
            for (EquippedCosmetic cosmeticEntity : cosmetic.getCosmetics()) {
                cosmeticEntity.despawn();
            }
            cosmetic.getCosmetics().clear();
        }
        // These removals and the toggle reset run even when no holder exists, so the UUID and id
        // entries and the toggle are cleared in every case.
        cosmetics.remove(cosmetic);
        cosmeticsByEntity.remove(en.getUniqueId());
        cosmeticsById.remove(en.getEntityId());

        toggledPlayers.remove(en.getUniqueId());

        // Damage history is cleared only for players.
        if (en instanceof Player)
            DamageTimeTracker.getInstance().clearDamage(((Player) en));
    }

    public void stopCosmetic(Entity en)
    {
        EntityCosmetics cosmetic = this.cosmeticsByEntity.get(en.getUniqueId());
        if (cosmetic == null)
            return;

        // Unlike unregister, this keeps the holder registered and only removes its cosmetics.
        cosmetic.removeAllCosmetics();
    }

    public void resetCosmeticLocation(Entity en)
    {
        // Passes null as the target location to teleportCosmetic.
        teleportCosmetic(en, null);
    }

    public void teleportCosmetic(Entity en, Location l)
    {
        // For players, leashes are removed first through resetPlayerParts.
        if (en instanceof Player)
        {
            resetPlayerParts((Player) en);
        }
        EntityCosmetics cosmetic = this.cosmeticsByEntity.get(en.getUniqueId());
        if (cosmetic == null)
            return;

        List<EquippedCosmetic> equippedCosmeticList = cosmetic.getCosmetics();
        for (int i = 0; i < equippedCosmeticList.size(); i++) {
            EquippedCosmetic cosmeticEntity = equippedCosmeticList.get(i);
            // Each cosmetic is moved, ticked once, and reset if it implements Resettable.
            cosmeticEntity.teleportTo(l);
            cosmeticEntity.tick();
            if (cosmeticEntity instanceof Resettable r)
                r.reset();
        }
    }

    public void refreshCosmetic(Entity en)
    {
        EntityCosmetics cosmetic = this.cosmeticsByEntity.get(en.getUniqueId());
        if (cosmetic == null)
            return;

        // Same steps as teleportCosmetic, but without the move or the leash removal.
        List<EquippedCosmetic> equippedCosmeticList = cosmetic.getCosmetics();
        for (int i = 0; i < equippedCosmeticList.size(); i++) {
            EquippedCosmetic cosmeticEntity = equippedCosmeticList.get(i);
            cosmeticEntity.tick();
            if (cosmeticEntity instanceof Resettable r)
                r.reset();
        }
    }

    public EntityCosmetics getCosmetic(Entity e)
    {
        return this.cosmeticsByEntity.get(e.getUniqueId());
    }

    public EntityCosmetics getCosmeticById(int id)
    {
        return this.cosmeticsById.get(id);
    }

    public EntityCosmetics getOrCreateCosmetic(Entity e)
    {
        // A new holder goes into the list and both index maps together, so later lookups by UUID
        // or by entity id find it.
        EntityCosmetics c = this.cosmeticsByEntity.get(e.getUniqueId());
        if (c == null)
        {
            c = new EntityCosmetics(e);
            this.cosmetics.add(c);
            this.cosmeticsByEntity.put(e.getUniqueId(), c);
            this.cosmeticsById.put(e.getEntityId(), c);
        }
        return c;
    }

    public EntityCosmetics getOrCreateWardrobeCosmetic(Entity e, Wardrobe wardrobe2)
    {
        // Expects any holder already registered for e to be a WardrobeCosmetic.
        WardrobeCosmetic c = (WardrobeCosmetic) this.cosmeticsByEntity.get(e.getUniqueId());
        if (c == null)
        {
            c = new WardrobeCosmetic(e, wardrobe2);
            this.cosmetics.add(c);
            this.cosmeticsByEntity.put(e.getUniqueId(), c);
            this.cosmeticsById.put(e.getEntityId(), c);
        }
        return c;
    }

    public void applyColorTo(EquippedCosmetic cosmetic, Entity viewer, boolean permissionCheck)
    {
        // With permissionCheck false the colour is copied with no check; Wardrobe uses that when
        // copying onto the actor, and the checked form when copying back to the player.
        if (!permissionCheck || canWear(viewer, cosmetic.getDefinition()))
            cosmetic.getDefinition().createCosmetic(viewer).setColor(cosmetic.getColor());
    }

    public static boolean canWear(Entity p, Cosmetic cosmetic)
    {
        // The node is the prefix plus the definition key; for example, key hat gives
        // cosmeticscore.user.cosmetics.wear.hat.
        return p.hasPermission("cosmeticscore.user.cosmetics.wear." + cosmetic.key);
    }

    public static boolean canSeeUi(Entity p, Cosmetic cosmetic)
    {
        return p.hasPermission("cosmeticscore.user.cosmetics.seeingui." + cosmetic.key);
    }

    private static boolean canEnterWardrobeArea(Entity p)
    {
        return p.hasPermission("cosmeticscore.user.wardrobe.enterarea");
    }

    public void createCosmeticFor(Player p)
    {
        EntityCosmetics cp = getOrCreateCosmetic(p);
        // The holder exists before the player's saved cosmetics are loaded.
        CosmeticsPersistence.getInstance().load(p);
    }

    public List listCosmeticFiles()
    {
        File folder = new File(Main.getInstance().getDataFolder().getAbsolutePath() + "/cosmetics/");
        if (!folder.exists()) {
            // mkdir creates only the last folder level.
            folder.mkdir();
        }

        // Lists .yml files recursively, including those in subfolders.
        Collection<File> files = FileUtils.listFiles(folder, new String[] { "yml" }, true);
        return new ArrayList<>(files);
    }

    public void resetPlayerParts(Player p)
    {
        EntityCosmetics cosmetic = this.cosmeticsByEntity.get(p.getUniqueId());
        if (cosmetic == null)
            return;

            // Leashes of both leash cosmetic types are removed; other cosmetics are left
            // untouched.
            List<ItemsAdderLeashCosmetic> ht = cosmetic.getCosmeticsOfType(ItemsAdderLeashCosmetic.class);
            for (int i = 0; i < ht.size(); i++) {
                ht.get(i).removeLeash();
            }

            List<MegLeashCosmetic> ht2 = cosmetic.getCosmeticsOfType(MegLeashCosmetic.class);
            for (int i = 0; i < ht2.size(); i++) {
                ht2.get(i).removeLeash();
            }
    }

    public void onPlayerQuit(Player p)
    {
        EntityCosmetics cp = getCosmetic(p);
        if (cp != null) {
            stopWardrobeEffects(cp);
        }
    }

    public void stopWardrobeEffects(EntityCosmetics cp)
    {
        List<ArmorStandCosmetic> players = cp.findCosmeticsOfType(ArmorStandCosmetic.class);
        // The findCosmeticsOfType result is null-checked here, and each armor stand cosmetic found
        // gets mountPlayer.
        if (players != null) {
            for (ArmorStandCosmetic master : players)
                master.mountPlayer();
        }
    }
}
