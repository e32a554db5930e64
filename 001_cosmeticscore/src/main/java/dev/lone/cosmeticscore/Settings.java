/*
 * Loads config.yml into static fields that the rest of the plug-in reads directly, and keeps the
 * wardrobe's camera, mannequin, exit and enter-area locations. reload() must run after
 * ItemStackRegistry is initialised, because it resolves the wardrobe items through it. Running
 * reload() again re-reads the file and overwrites every field. loadWorld and unloadWorld keep the
 * stored locations in step with which worlds are loaded, and the enter-area queries test positions
 * against those locations.
 */
package dev.lone.cosmeticscore;

import dev.lone.cosmeticscore.main.CosmeticFile;
import dev.lone.cosmeticscore.main.ItemStackRegistry;
import dev.lone.cosmeticscore.main.RotationUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * The values of config.yml.
 */
public class Settings
{
    /**
     * Created by the first reload() and reused afterwards, so the CosmeticFile that Main keeps as
     * cosmeticStore stays the same object across reloads.
     */
    private static CosmeticFile config;

    public static boolean useMysql;
    /**
     * World names matched exactly against World.getName(); an absent key gives an empty list, so
     * every world then counts as enabled.
     */
    private static List<String> disabledWorlds;
    public static boolean vanishSupport;

    // Body cosmetics
    public static boolean flyingStandEnabled;
    public static boolean sneakAnimation;
    public static boolean warnHiddenHat;

    // Cosmetics hidden after a hit
    public static boolean enabled;
    /**
     * Read as a double and cast, so the fraction is cut off: 1500.9 in the file becomes 1500.
     */
    public static long damageWindowMillis;
    /** attacker (default), both_ways or each_player: who a hit marks as recently damaged. */
    public static String damageMode;

    // Wardrobe
    public static boolean hudEnabled;
    public static boolean actionBarEnabled;
    public static boolean hideWardrobeSlots;
    public static boolean spectateInvisible;
    public static boolean rotationEnabled;
    public static boolean movementEnabled;
    public static boolean commandBlacklistEnabled;
    public static List<String> commandBlacklist;
    public static boolean commandWhitelistEnabled;
    public static List<String> commandWhitelist;
    /**
     * The closest the camera may get to the mannequin.
     */
    public static double maxWardrobeDistance;
    public static ItemStack blankItem;
    public static ItemStack scrollItem;
    public static ItemStack pointerItem;
    public static ItemStack defaultItem;

    /**
     * readLocations() replaces these with new objects, so a Location fetched earlier does not
     * follow a later reload; unloadWorld instead edits these objects in place.
     */
    private static Location cameraLocation;
    private static Location mannequinLocation;
    private static Location exitLocation;
    /**
     * The two corners of the enter box, both given the single world named under
     * teleport_area.enter.world; both are null when that section is absent.
     */
    private static Location enterPos1;
    private static Location enterPos2;

    /**
     * config.yml itself.
     */
    public static CosmeticFile getInstance()
    {
        return config;
    }

    public static void reload()
    {
        // On the first call config.yml is copied from the jar if the data folder lacks it; later
        // calls only re-read the existing file.
        if (config == null)
            config = new CosmeticFile(Main.getInstance(), true, "config.yml", true, false);
        else
            config.reload();

        useMysql = config.getBoolean("save.mysql.enabled");
        disabledWorlds = config.getStringList("disabled_worlds");
        vanishSupport = config.getBoolean("vanish_support");

        flyingStandEnabled = config.getBoolean("body_cosmetics.name_tag");
        sneakAnimation = config.getBoolean("body_cosmetics.sneak_animation");
        warnHiddenHat = config.getBoolean("warn_hidden_hat_creative");

        enabled = config.getBoolean("hide_after_damage.enabled");
        damageWindowMillis = (long) config.getDouble("hide_after_damage.millis");
        damageMode = config.getRaw("hide_after_damage.mode");

        hudEnabled = config.getBoolean("wardrobe_room.hud");
        actionBarEnabled = config.getBoolean("wardrobe_room.hide_action_bar");
        hideWardrobeSlots = config.getBoolean("wardrobe_room.hide_inventory_slots");
        spectateInvisible = config.getBoolean("wardrobe_room.invisible_player");
        rotationEnabled = config.getBoolean("wardrobe_room.rotation");
        movementEnabled = config.getBoolean("wardrobe_room.movement");
        commandBlacklistEnabled = config.getBoolean("wardrobe_room.command_blacklist.enabled");
        commandBlacklist = config.getStringList("wardrobe_room.command_blacklist.commands");
        commandWhitelistEnabled = config.getBoolean("wardrobe_room.command_whitelist.enabled");
        commandWhitelist = config.getStringList("wardrobe_room.command_whitelist.commands");
        maxWardrobeDistance = config.getDouble("wardrobe_room.min_camera_distance");
        // Each item is looked up by the string stored under its key, which is why
        // ItemStackRegistry has to be initialised before reload().
        blankItem = readItem("wardrobe_room.items.blank");
        scrollItem = readItem("wardrobe_room.items.scroll");
        pointerItem = readItem("wardrobe_room.items.pointer");
        defaultItem = readItem("wardrobe_room.items.default");

        readLocations();
    }

    private static ItemStack readItem(String key)
    {
        // Passes the raw string straight through; a missing key reaches the registry as null.
        return ItemStackRegistry.getInstance().getItemStack(config.getRaw(key));
    }

    private static void readLocations()
    {
        cameraLocation = readLocation("wardrobe_room.camera.location");
        mannequinLocation = readLocation("wardrobe_room.mannequin.location");
        exitLocation = readLocation("wardrobe_room.teleport_area.exit_location");
        // Without this section the enter area is off: getEnterWorld and getDoorArea return null
        // and isInEnterArea returns false.
        if (config.contains("wardrobe_room.teleport_area.enter"))
        {
            World world = getWorld(config.getRaw("wardrobe_room.teleport_area.enter.world"));
            enterPos1 = readPosition(world, "wardrobe_room.teleport_area.enter.pos1");
            enterPos2 = readPosition(world, "wardrobe_room.teleport_area.enter.pos2");
        }
        else
        {
            enterPos1 = null;
            enterPos2 = null;
        }
    }

    /**
     * The world is null when it is not loaded.
     */
    private static Location readLocation(String key)
    {
        // Always builds a Location, even when the section is missing: absent coordinates read as
        // 0, and an absent or unloaded world leaves the world null.
        return new Location(getWorld(config.getRaw(key + ".world")),
                config.getDouble(key + ".x"),
                config.getDouble(key + ".y"),
                config.getDouble(key + ".z"),
                (float) config.getDouble(key + ".yaw"),
                (float) config.getDouble(key + ".pitch"));
    }

    private static Location readPosition(World world, String key)
    {
        return new Location(world, config.getDouble(key + ".x"), config.getDouble(key + ".y"), config.getDouble(key + ".z"));
    }

    private static World getWorld(String name)
    {
        // Covers a missing world key; Bukkit.getWorld also gives null for a name that no loaded
        // world has.
        if (name == null)
            return null;
        return Bukkit.getWorld(name);
    }

    /**
     * A world loaded later fills the locations that name it.
     */
    public static void loadWorld(World world)
    {
        // Re-reads every location from the file, not only those naming this world, so a world
        // cleared by unloadWorld is filled in again once it loads.
        readLocations();
    }

    public static void unloadWorld(World world)
    {
        // The array covers all five stored locations; entries that are null because no enter area
        // is set are skipped.
        for (Location location : new Location[]{cameraLocation, mannequinLocation, exitLocation, enterPos1, enterPos2})
        {
            // Clearing the world in place means anyone holding these objects, isInEnterArea
            // included, stops matching the unloaded world until loadWorld re-reads them.
            if (location != null && world.equals(location.getWorld()))
                location.setWorld(null);
        }
    }

    public static boolean isEnabledWorld(World world)
    {
        return !disabledWorlds.contains(world.getName());
    }

    /**
     * The camera location.
     */
    public static Location getFirstLocation()
    {
        return cameraLocation;
    }

    /**
     * The mannequin location.
     */
    public static Location getSecondLocation()
    {
        return mannequinLocation;
    }

    public static Location getExitLocation()
    {
        return exitLocation;
    }

    /**
     * The world of the enter area; null when no area is set or its world is not loaded.
     */
    public static World getEnterWorld()
    {
        if (enterPos1 == null)
            return null;
        return enterPos1.getWorld();
    }

    /**
     * The enter area as its first corner; null when no area is set.
     */
    public static Location getDoorArea()
    {
        return enterPos1;
    }

    public static boolean isInEnterArea(Location location)
    {
        World world = getEnterWorld();
        // The world is checked first, so a location in another world, or with no world, never
        // reaches the box test; enterPos2 was read with the same world as enterPos1, so one check
        // covers both corners.
        return world != null && world.equals(location.getWorld()) && RotationUtil.isInBox(location, enterPos1, enterPos2);
    }

    /**
     * True when the exit location lies in the enter area, where sending a player would open the
     * wardrobe again or push them back in a loop.
     */
    public static boolean isExitTooNear()
    {
        // False when no enter area is set or its world is not loaded, since isInEnterArea then
        // returns false before testing the box.
        return isInEnterArea(exitLocation);
    }
}
