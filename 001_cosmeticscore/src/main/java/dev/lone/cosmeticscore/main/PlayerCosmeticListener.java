/*
 * Keeps each player's cosmetics in step with game events. register hooks the Bukkit handlers plus
 * five ProtocolLib adapters: equipment, steer vehicle, window items, set slot and block place.
 * Join, respawn, teleport and world change move and re-announce cosmetics through
 * CosmeticsManager, often after a delay. Long teleports hide cosmetics and poll until the player
 * arrives. State on EntityCosmetics is shared with the adapters: needsRefresh makes them pass
 * inventory and equipment packets through unchanged, the locked flag blocks riptide handling, and
 * the wardrobe flag drives click cancelling and command filtering.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;

import dev.lone.cosmeticscore.Main;
import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.mount.PacketManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class PlayerCosmeticListener implements Listener
{
    /**
     * Index 5 of window 0, the helmet index that the set-slot and window-items adapters patch.
     */
    private static final int HELMET_SLOT = 5;

    /**
     * Registers the Bukkit events and the five packet adapters; each call adds another full set,
     * so it belongs in a single call during startup.
     */
    public void register(Plugin plugin)
    {
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Equipment and steer-vehicle adapters run at MONITOR, while window items, set slot and
        // block place run at HIGHEST.
        ProtocolLibrary.getProtocolManager().addPacketListener(new EquipmentPacketListener(this,
            PacketAdapter.params().plugin(plugin).types(PacketType.Play.Server.ENTITY_EQUIPMENT).listenerPriority(ListenerPriority.MONITOR)));

        ProtocolLibrary.getProtocolManager().addPacketListener(new SteerVehiclePacketListener(this,
            PacketAdapter.params().plugin(plugin).listenerPriority(ListenerPriority.MONITOR).types(PacketType.Play.Client.STEER_VEHICLE)));

        ProtocolLibrary.getProtocolManager().addPacketListener(new WindowItemsPacketListener(this,
            PacketAdapter.params().plugin(plugin).types(PacketType.Play.Server.WINDOW_ITEMS).listenerPriority(ListenerPriority.HIGHEST)));

        ProtocolLibrary.getProtocolManager().addPacketListener(new SetSlotPacketListener(this,
            PacketAdapter.params().plugin(plugin).types(PacketType.Play.Server.SET_SLOT).listenerPriority(ListenerPriority.HIGHEST)));

        ProtocolLibrary.getProtocolManager().addPacketListener(new RiptidePacketListener(this,
            PacketAdapter.params().plugin(plugin).types(PacketType.Play.Client.BLOCK_PLACE).listenerPriority(ListenerPriority.HIGHEST)));
    }


    @EventHandler
    private void onPlayerJoin(PlayerJoinEvent event)
    {

        final Player player = event.getPlayer();
        // Waits 30 ticks (1.5 s at 20 ticks per second) before creating and announcing cosmetics;
        // the player may have left in the meantime, hence the online check.
        Scheduler.runLater(() ->
        {
            if (!player.isOnline())
                return;

            CosmeticsManager.instance.createCosmeticFor(player);
            CosmeticsManager.instance.notifyWorldCosmetics(player);
        }, 30);
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent event)
    {
        // Quits are ignored until persistence is initialized; otherwise refreshPlayer runs for the
        // leaving player.
        if (!CosmeticsPersistence.isInitialized()) return;
        Player player = event.getPlayer();

        CosmeticsManager.instance.refreshPlayer(player);
        ViaVersionHelper.forgetPlayer(player);
    }

    /**
     * Spectators get cosmetics disabled and every other mode enables them. Entering creative with
     * a hat puts the stored item into the real helmet slot and sets needsRefresh, so the adapters
     * stop overwriting the helmet the client now edits.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    private void onGameModeChange(PlayerGameModeChangeEvent event)
    {
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if (ecos == null) return;

        if (event.getNewGameMode() == GameMode.SPECTATOR)
        {
            ecos.disableCosmetics();
        } else
        {
            ecos.enableCosmetics();
        }

        if (ecos.hasHat() && event.getNewGameMode() == GameMode.CREATIVE)
        {
            ItemStack item = ecos.getItem();
            // With no stored item, creative mode is left without the helmet swap; the non-creative
            // branch below cannot apply here anyway.
            if(item == null) return;
            ecos.needsRefresh = true;

            event.getPlayer().getInventory().setHelmet(item);
            if (Settings.warnHiddenHat)
            {
                Log.send(event.getPlayer(), Main.getInstance().backupStore.getMessage("message-warning-hidden-hat-creative"));
            }
        }

        // Leaving creative clears needsRefresh before updateInventory, so the resent inventory
        // passes through the adapters and gets the hat again.
        if (event.getNewGameMode() != GameMode.CREATIVE)
        {
            ecos.needsRefresh = false;
            event.getPlayer().updateInventory();
        }
    }

    /**
     * Moves the cosmetic to the destination, announces it to the world, then re-enables it;
     * callers disable cosmetics before this.
     */
    private void finishTeleport(EntityCosmetics ecos, Player player, Location to)
    {
        CosmeticsManager.instance.teleportCosmetic(player, to);
        CosmeticsManager.instance.notifyWorldCosmetics(player);
        ecos.enableCosmetics();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    private void onPlayerTeleport(PlayerTeleportEvent event)
    {
        // The handler has no ignoreCancelled, so cancelled teleports are filtered here.
        // Cross-world moves are left to onWorldChange.
        if (event.isCancelled()) return;
        if(event.getTo() == null || event.getTo().getWorld() == null) return;
        if (!Objects.equals(event.getFrom().getWorld(), event.getTo().getWorld())) return;

        if(RotationUtil.isStationaryTeleport(event)) return;

        Player player = event.getPlayer();
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
        if (ecos == null)
            return;

        if (ecos.isInWardrobe()) return;

        // A long jump waits for arrival. Example: if getViewDistance returns 10, the XZ threshold
        // is max(16, 10) - 1 = 15, so a 15-block hop or a 17-block vertical change waits, while a
        // 14-block hop finishes at once.
        if (
            Math.abs(event.getFrom().getY() - event.getTo().getY()) > 16 ||
            RotationUtil.distanceXZ(event.getFrom(), event.getTo()) >= Math.max(16, RotationUtil.getViewDistance(event.getTo())) - 1
        )
            waitForArrival(ecos, event.getTo());
        else
        {
            ecos.disableCosmetics();
            finishTeleport(ecos, event.getPlayer(), event.getTo());
        }
    }

    @EventHandler
    private void onPlayerRespawn(PlayerRespawnEvent event)
    {
        if (!CosmeticsPersistence.isInitialized()) return;
        Scheduler.runLater(() ->
        {
            // Runs 5 ticks after respawn, taking the respawn location from the event.
            CosmeticsManager.instance.teleportCosmetic(event.getPlayer(), event.getRespawnLocation());
            CosmeticsManager.instance.notifyWorldCosmetics(event.getPlayer());
        }, 5L);
    }

    @EventHandler
    private void onWorldChange(PlayerChangedWorldEvent event)
    {
        Player player = event.getPlayer();
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
        if (ecos == null) return;

        // Uses the player's location after the change as the destination, so the first poll, 15
        // ticks later, usually finds them already within 4 blocks.
        waitForArrival(ecos, event.getPlayer().getLocation());
    }

    /**
     * Hides cosmetics and polls every 15 ticks until the player is within 4 blocks of the
     * destination in the same world, or until the timeout, then calls finishTeleport.
     */
    private void waitForArrival(EntityCosmetics ecos, Location destination)
    {
        // Cancelling a pending poll keeps at most one arrival task per player, so back-to-back
        // teleports don't finish twice.
        if(ecos.hasActiveTask())
            ecos.cancelTask();

        ecos.disableCosmetics();
        final Player player = ecos.getPlayer();

        final int maxTicks = 100;
        final int interval = 15;
        // The lambda needs a mutable counter that is effectively final, hence the AtomicInteger.
        final AtomicInteger currentTick = new AtomicInteger();

        // Poll until the player is near the destination or the timeout is reached
        ecos.setTask(Scheduler.runTimer((r) ->
        {
            // The counter grows by 15 per run: 15, 30 … 105, so the timeout fires on the 7th run,
            // about 105 ticks in. The world comparison comes first because Location.distance
            // throws across worlds.
            if ((currentTick.addAndGet(interval)) >= maxTicks || (player.getLocation().getWorld().equals(destination.getWorld()) && player.getLocation().distance(destination) <= 4))
            {
                ecos.cancelTask();
                r.cancel();
                finishTeleport(ecos, player, destination);
            }
        }, interval, interval));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerMove(PlayerMoveEvent event)
    {
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if (ecos == null) return;

        // Every move sends movement packets through the NMS handler, then updates the cosmetics'
        // stored location.
        PacketManager.getNmsHandler().sendMove(event.getPlayer(), event.getFrom(), event.getTo());
        ecos.updateLocation();
    }

    @EventHandler
    private void onInventoryClick(InventoryClickEvent event)
    {
        // While the player is in the wardrobe, every inventory click they make is cancelled.
        if (event.getWhoClicked() instanceof Player)
        {
            EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic((Player) event.getWhoClicked());
            if (ecos == null) return;

            if (ecos.isInWardrobe())
                event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerRiptide(PlayerRiptideEvent event)
    {
        Player player = event.getPlayer();
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
        if (ecos == null) return;

        // Pairs with RiptidePacketListener, which locks cosmetics: every 5 ticks it checks whether
        // the riptide has ended, then unlocks and re-enables them. The task stops if the player
        // goes offline.
        Scheduler.runTimer(task ->{
            if (!player.isOnline()){
                task.cancel();
                return;
            }

            if (player.isRiptiding()) return;
            ecos.setLocked(false);
            ecos.enableCosmetics();
            task.cancel();
        }, 5L, 5L);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onWorldLoad(WorldLoadEvent event)
    {
        Settings.loadWorld(event.getWorld());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onWorldUnload(WorldUnloadEvent event)
    {
        Settings.unloadWorld(event.getWorld());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
    {
        Player player = event.getPlayer();
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
        if (ecos == null) return;
        if (!ecos.isInWardrobe()) return;

        if (Settings.commandBlacklistEnabled)
        {
            // Command name is the first word with all slashes removed, in lower case: "/Warp
            // spawn" gives "warp", "//wand" gives "wand".
            String cmd = event.getMessage().split(" ")[0].replace("/", "").toLowerCase();
            if (Settings.commandBlacklist.contains(cmd))
            {
                // Returning after a blacklist hit keeps the whitelist check from sending a second
                // message.
                event.setCancelled(true);
                Log.send(event.getPlayer(), Main.getInstance().backupStore.getMessage("message-command-disabled-in-wardrobe"));
                return;
            }
        }

        if (Settings.commandWhitelistEnabled)
        {
            String cmd = event.getMessage().split(" ")[0].replace("/", "").toLowerCase();
            // With the whitelist on, any command not listed is blocked; both lists can be active
            // together.
            if (!Settings.commandWhitelist.contains(cmd))
            {
                event.setCancelled(true);
                Log.send(event.getPlayer(), Main.getInstance().backupStore.getMessage("message-command-disabled-in-wardrobe"));
            }
        }
    }

    @SuppressWarnings("unused")
    private void onCreativeArmorClick(InventoryCreativeEvent event)
    {
        if (event.getWhoClicked() instanceof Player)
        {
            Player player = (Player) event.getWhoClicked();
            if (event.getSlotType() != InventoryType.SlotType.ARMOR) return;

            EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
            if (ecos == null) return;

            if (ecos.hasHat() && player.getGameMode() == GameMode.CREATIVE)
            {
                HeadCosmetic headC = ecos.getHat();

                if (event.getSlot() == 39 && event.getCursor().getType() == Material.AIR && event.getAction() == InventoryAction.PLACE_ALL)
                {
                    event.setCursor(headC.getHeadItem());
                    event.setCurrentItem(ecos.getItem());
                }
            }
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerToggleSneak(PlayerToggleSneakEvent event)
    {
        // Armor-stand cosmetics stop animating while the player sneaks and resume when they stand.
        if (!Settings.sneakAnimation) return;

        Player player = event.getPlayer();
        EntityCosmetics ecos = CosmeticsManager.instance.getCosmetic(player);
        if (ecos == null) return;

        List<ArmorStandCosmetic> mounts = ecos.findCosmeticsOfType(ArmorStandCosmetic.class);
        if (mounts == null) return;
        for (ArmorStandCosmetic mount : mounts)
        {
            mount.setAnimated(!event.isSneaking());
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event)
    {
        // Hook into ItemsAdder once it gets enabled
        if (event.getPlugin().getName().equals("ItemsAdder"))
            ItemsAdderListener.init();
    }
}
