/*
 * Handles admin subcommands that reload cosmetics or config, and that write wardrobe room
 * positions into the settings from where the player stands. Camera, mannequin and exit positions
 * are stored at once. The door area takes two more steps: the command opens a selection in
 * editSessions, and onInteract fills its two corners from the next block clicks before saving.
 * Every write sets the keys on the settings instance, saves, then reloads.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;
import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.protocol.PacketChannels;

import java.awt.Color;
import java.util.List;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings("ALL")
public class CosmeticsConfigCommand extends BaseCommand implements Listener {
    /**
     * Maps each player with an open door-area selection to its DoorAreaSelection; weak keys mean
     * the map alone does not keep a player object alive.
     */
    WeakHashMap editSessions = new WeakHashMap();

    public CosmeticsConfigCommand(JavaPlugin plugin, String name) {
        super(plugin, name);
        // Registering as a listener lets onInteract receive block clicks; it uses the main plugin
        // instance rather than the plugin argument.
        Bukkit.getPluginManager().registerEvents(this, Main.getInstance());
    }

    @Override
    public void handlePlayerCommand(Player player, Command command, String label, String[] args) {
        execute(player, args);
    }

    @Override
    public void handleConsoleCommand(ConsoleCommandSender sender, Command command, String label, String[] args) {
        execute(sender, args);
    }

    /**
     * Matches argument words exactly and case-sensitively. An unknown or missing word does nothing
     * and sends no message, e.g. 'config' alone, or 'config set' with no target.
     */
    private void execute(CommandSender sender, String[] args) {
        if (matchesArg(args, 0, "cosmetics") && matchesArg(args, 1, "reload")) {
            Log.info(sender, "Reloading cosmetics...");
            CosmeticsManager.instance.loadCosmetics(Main.getInstance());
            Log.info(sender, "Reloaded cosmetics.");
        } else if (matchesArg(args, 0, "config")) {

            if (matchesArg(args, 1, "set")) {
                if (sender instanceof Player player) {
                    Location loc = player.getLocation();
                    // The camera takes the eye position at head height, while the mannequin and
                    // exit use the feet position loc; all three keep the player's yaw and pitch.
                    Location eyeloc = player.getEyeLocation();
                    String worldName = loc.getWorld().getName();

                    if (matchesArg(args, 2, "camera-location")) {
                        Settings.getInstance().set("wardrobe_room.camera.location.world", (Object) worldName);
                        Settings.getInstance().set("wardrobe_room.camera.location.x", eyeloc.getX());
                        Settings.getInstance().set("wardrobe_room.camera.location.y", eyeloc.getY());
                        Settings.getInstance().set("wardrobe_room.camera.location.z", eyeloc.getZ());
                        Settings.getInstance().set("wardrobe_room.camera.location.yaw", eyeloc.getYaw());
                        Settings.getInstance().set("wardrobe_room.camera.location.pitch", eyeloc.getPitch());

                        // Saving first means the reload reads back the values just set.
                        Settings.getInstance().save();
                        Settings.reload();

                        Log.info(sender, "Location set here.");
                    } else if (matchesArg(args, 2, "mannequin-location")) {
                        Settings.getInstance().set("wardrobe_room.mannequin.location.world", (Object) worldName);
                        Settings.getInstance().set("wardrobe_room.mannequin.location.x", loc.getX());
                        Settings.getInstance().set("wardrobe_room.mannequin.location.y", loc.getY());
                        Settings.getInstance().set("wardrobe_room.mannequin.location.z", loc.getZ());
                        Settings.getInstance().set("wardrobe_room.mannequin.location.yaw", loc.getYaw());
                        Settings.getInstance().set("wardrobe_room.mannequin.location.pitch", loc.getPitch());

                        Settings.getInstance().save();
                        Settings.reload();

                        Log.info(sender, "Location set here.");
                    } else if (matchesArg(args, 2, "door-area-locations")) {
                        // Starts a fresh two-click selection, replacing any unfinished one for
                        // this player.
                        editSessions.put(player, new DoorAreaSelection());
                        Log.info(sender, "Please now interact with the first location.");
                    } else if (matchesArg(args, 2, "exit-location")) {
                        // An exit position inside the entry area is refused, and nothing is
                        // written.
                        if (Settings.isInEnterArea(loc)) {
                            Log.send(player, "Exit location too near the door area! Set it to another location!");
                            return;
                        }
                        Settings.getInstance().set("wardrobe_room.teleport_area.exit_location.world", (Object) worldName);
                        Settings.getInstance().set("wardrobe_room.teleport_area.exit_location.x", loc.getX());
                        Settings.getInstance().set("wardrobe_room.teleport_area.exit_location.y", loc.getY());
                        Settings.getInstance().set("wardrobe_room.teleport_area.exit_location.z", loc.getZ());
                        Settings.getInstance().set("wardrobe_room.teleport_area.exit_location.yaw", loc.getYaw());
                        Settings.getInstance().set("wardrobe_room.teleport_area.exit_location.pitch", loc.getPitch());

                        Settings.getInstance().save();
                        Settings.reload();

                        Log.info(sender, "Location set here.");
                    }
                } else {
                    sender.sendMessage("This command can be run only by players!");
                }
            } else if (matchesArg(args, 1, "reload")) {
                CosmeticsManager.instance.reloadConfig();
                Log.info(sender, "Reloaded config");
            }

        }
    }

    /**
     * args includes the word being typed, so typing after a space leaves an empty last entry. For
     * example, '/x ' gives [""] and the two top words; '/x config ' gives ["config", ""] and
     * reload and set; '/x config set ' gives three entries and the four targets. A partly typed
     * first word such as 'con' returns nothing, because words are compared whole.
     */
    public List onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (matchesArg(args, 0, "")) {
            return List.of("config", "cosmetics");
        } else if (matchesArg(args, 0, "config")) {
            if (args.length > 2) {
                if (matchesArg(args, 1, "set")) {
                    return List.of("camera-location", "mannequin-location", "door-area-locations", "exit-location");
                } else if (matchesArg(args, 1, "reload")) {
                    return List.of();
                }
            }
            return List.of("reload", "set");
        } else if (matchesArg(args, 0, "cosmetics")) {
            if (args.length > 2 && matchesArg(args, 1, "reload")) {
                return List.of();
            }
            return List.of("reload");
        } else {
            return List.of();
        }
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent ev) {
        // Only clicks on a block count, so clicking air neither advances nor cancels a selection.
        if (ev.getClickedBlock() == null)
            return;

        Player player = ev.getPlayer();

        if (!editSessions.containsKey(player)) {
            return;
        }

        DoorAreaSelection selection = (DoorAreaSelection) editSessions.get(player);
        // The selection fills in order: the first click sets firstCorner and the second sets
        // secondCorner. Later clicks match neither branch and do nothing, while the entry stays in
        // the map.
        if (selection.firstCorner == null) {
            selection.firstCorner = ev.getClickedBlock().getLocation();
            PacketChannels.showMarker(player, selection.firstCorner, PacketChannels.toColorCode(Color.GREEN), "LOC 1");
            Log.send(player, "Please now interact with the second location.");
            // Cancelling keeps the click from also acting on the clicked block.
            ev.setCancelled(true);
        } else if (selection.secondCorner == null) {
            selection.secondCorner = ev.getClickedBlock().getLocation();
            PacketChannels.showMarker(player, selection.secondCorner, PacketChannels.toColorCode(Color.GREEN), "LOC 2");
            // 40 ticks is two seconds at the normal 20 ticks per second, so the marker stays
            // visible briefly before hideMarker runs.
            Scheduler.runLater(() -> PacketChannels.hideMarker(player), 40L);

            // When a door area is already set and this box check passes, nothing is saved and the
            // click is not cancelled. Both corners stay filled, so later clicks change nothing.
            if (Settings.getDoorArea() != null && RotationUtil.isInBox(Settings.getDoorArea(), selection.firstCorner, selection.secondCorner)) {
                Log.send(player, "Exit location too near the door area! Set it to another location!");
                return;
            }
            // Only the first corner's world is stored. Corners are block locations, so a click on
            // the block at 10, 64, -3 stores 10.0, 64.0 and -3.0.
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.world", (Object) selection.firstCorner.getWorld().getName());
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.pos1.x", selection.firstCorner.getX());
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.pos1.y", selection.firstCorner.getY());
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.pos1.z", selection.firstCorner.getZ());
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.pos2.x", selection.secondCorner.getX());
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.pos2.y", selection.secondCorner.getY());
            Settings.getInstance().set("wardrobe_room.teleport_area.enter.pos2.z", selection.secondCorner.getZ());
            Settings.getInstance().save();
            Settings.reload();

            Log.send(player, ChatColor.GREEN + "Area set correctly!");
            ev.setCancelled(true);
        }
    }

    /**
     * Returns false when fewer than n+1 words were given, e.g. args ["config"] with n = 1, so
     * callers can test a position without checking the length.
     */
    boolean matchesArg(String[] args, int n, String text) {
        if (n >= args.length)
            return false;

        return args[n].equals(text);
    }
}
