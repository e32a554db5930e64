/*
 * Keeps each player's cosmetics consistent with what happens to them in the world. register wires
 * up the Bukkit handlers here together with five ProtocolLib packet listeners, each given this
 * instance as owner. Join, quit and respawn load, unload or respawn cosmetics through
 * CosmeticManager. Teleports, world changes, riptides and game-mode changes hide cosmetics and
 * show them again once the player has settled. While a player is in the wardrobe, inventory clicks
 * and filtered commands are cancelled. Per-player state, such as the pending arrival task and
 * suppressHelmetSync, lives on CosmeticHolder.
 */
package dev.lone.cosmeticscore;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;

import dev.lone.cosmeticscore.nms.entity.EntityUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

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
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class WardrobeListener implements Listener
{
    private static final int HELMET_SLOT = 5;

    public void register(Plugin plugin)
    {
        // ProtocolLib runs HIGHEST listeners before MONITOR ones, so the window-items, set-slot
        // and block-place listeners see a packet ahead of the equipment and steer listeners.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        //Server -> Client
        ProtocolLibrary.getProtocolManager().addPacketListener(new EquipmentPacketListener(this, PacketAdapter.params()
                .plugin(plugin)
                .types(PacketType.Play.Server.ENTITY_EQUIPMENT)
                .listenerPriority(ListenerPriority.MONITOR)));
        //Client -> Server
        ProtocolLibrary.getProtocolManager().addPacketListener(new SteerVehicleListener(this, PacketAdapter.params()
                .plugin(plugin)
                .listenerPriority(ListenerPriority.MONITOR)
                .types(PacketType.Play.Client.STEER_VEHICLE)));
        //Server -> Client
        ProtocolLibrary.getProtocolManager().addPacketListener(new WindowItemsListener(this, PacketAdapter.params()
                .plugin(plugin)
                .types(PacketType.Play.Server.WINDOW_ITEMS)
                .listenerPriority(ListenerPriority.HIGHEST)));
        //Server -> Client
        ProtocolLibrary.getProtocolManager().addPacketListener(new SetSlotListener(this, PacketAdapter.params()
                .plugin(plugin)
                .types(PacketType.Play.Server.SET_SLOT)
                .listenerPriority(ListenerPriority.HIGHEST)));
        //Client -> Server
        ProtocolLibrary.getProtocolManager().addPacketListener(new RiptideActivationListener(this, PacketAdapter.params()
                .plugin(plugin)
                .types(PacketType.Play.Client.BLOCK_PLACE)
                .listenerPriority(ListenerPriority.HIGHEST)));
    }

    @EventHandler
    private void onPlayerJoin(PlayerJoinEvent e)
    {
        Player p = e.getPlayer();
        // Loading waits 30 ticks and is skipped if the player has left meanwhile, so a quick
        // disconnect never loads a holder for an offline player.
        TaskScheduler.runLater(() ->
        {
            if (!p.isOnline())
                return;
            CosmeticManager.INSTANCE.loadPlayer(p);
            CosmeticManager.INSTANCE.refreshPlayer(p);
        }, 30L);
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent e)
    {
        if (!PluginState.isReady())
            return;
        Player p = e.getPlayer();
        CosmeticManager.INSTANCE.unloadPlayer(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    private void onPlayerGameModeChange(PlayerGameModeChangeEvent e)
    {
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(e.getPlayer());
        if (holder == null)
            return;
        // Spectator
        if (e.getNewGameMode() == GameMode.SPECTATOR)
            holder.hideCosmetics();
        else
            holder.showCosmetics();
        // Creative
        if (holder.hasCosmeticHat())
        {
            // Spectator mode hides cosmetics and every other mode shows them. Going creative with
            // a hat puts the saved real helmet back into the inventory and sets
            // suppressHelmetSync. That flag makes the equipment, set-slot and window-items
            // listeners stop replacing the helmet with the hat.
            if (e.getNewGameMode() == GameMode.CREATIVE)
            {
                ItemStack savedHelmet = holder.getSavedHelmet();
                if (savedHelmet != null)
                {
                    holder.suppressHelmetSync = true;
                    e.getPlayer().getInventory().setHelmet(savedHelmet);

                    if (Config.showHiddenHatWarning)
                        ErrorLogger.sendMessage(e.getPlayer(),
                                Main.getPlugin().messages.getMessage("message-warning-hidden-hat-creative"));
                }
            }
        }
        // Any non-creative mode clears the flag, and updateInventory resends the inventory so that
        // the packet listeners put the hat back on the client.
        if (e.getNewGameMode() != GameMode.CREATIVE)
        {
            holder.suppressHelmetSync = false;
            e.getPlayer().updateInventory();
        }
    }

    /**
     * Shared final step for teleports and world changes: respawn the cosmetics at the destination,
     * refresh the player, then show the cosmetics. Both callers hide them first.
     */
    private void respawnAndRefresh(CosmeticHolder holder, Player p, Location teleportTo)
    {
        CosmeticManager.INSTANCE.respawnCosmeticsOf(p, teleportTo);
        CosmeticManager.INSTANCE.refreshPlayer(p);
        holder.showCosmetics();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    private void onPlayerTeleport(PlayerTeleportEvent e)
    {
        if (e.isCancelled())
            return;
        if (e.getTo() == null || e.getTo().getWorld() == null)
            return;
        // Cross-world teleports are left to onPlayerChangedWorld, which waits for arrival.
        if (!Objects.equals(e.getFrom().getWorld(), e.getTo().getWorld()))
        {
            //onPlayerChangedWorld will be called
            return;
        }
        if (TeleportUtil.isExempt(e))
            return;

        Player p = e.getPlayer();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
		if (holder == null)
			return;
        if (holder.isInWardrobe())
            return;

        // Far jumps wait for arrival instead of respawning at once. Example: moving 20 blocks up
        // exceeds 16. Horizontally, with a view distance of 10 the threshold is max(16, 10) - 1 =
        // 15, so a 15-block hop already counts as far.
        if (Math.abs(e.getFrom().getY() - e.getTo().getY()) > 16
                || TeleportUtil.horizontalDistance(e.getFrom(), e.getTo()) >= Math.max(16, TeleportUtil.getViewDistance(e.getTo())) - 1)
        {
            waitForArrival(holder, e.getTo());
            return;
        }
        // Short hops respawn the cosmetics immediately at the destination.
        holder.hideCosmetics();
        respawnAndRefresh(holder, e.getPlayer(), e.getTo());
    }

    @EventHandler
    private void onPlayerRespawn(PlayerRespawnEvent e)
    {
        if (!PluginState.isReady())
            return;
        // Runs 5 ticks later, reading the event's respawn location at that point.
        TaskScheduler.runLater(() ->
        {
            CosmeticManager.INSTANCE.respawnCosmeticsOf(e.getPlayer(), e.getRespawnLocation());
            CosmeticManager.INSTANCE.refreshPlayer(e.getPlayer());
        }, 5L);
    }

    @EventHandler
    private void onPlayerChangedWorld(PlayerChangedWorldEvent e)
    {
        Player p = e.getPlayer();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
		if (holder == null)
			return;
        waitForArrival(holder, e.getPlayer().getLocation());
    }

    /**
     * Polls every 15 ticks, starting after 15, until the player is in the destination world within
     * 4 blocks of it, or the counter reaches 100. The counter goes 15, 30, and so on to 90, then
     * 105, so the seventh poll finishes regardless. Any earlier pending task on the holder is
     * cancelled first, so only one wait runs per player.
     */
    private void waitForArrival(CosmeticHolder holder, Location teleportTo)
    {
        if (holder.hasPendingTask())
            holder.cancelPendingTask();
        holder.hideCosmetics();
        Player p = holder.getPlayer();
        final int timeOut = 100;
        final int check = 15;
        AtomicInteger ticksLived = new AtomicInteger();
        // The task is stored on the holder so that a later teleport can cancel it through
        // cancelPendingTask.
        holder.setPendingTask(TaskScheduler.runTimer((Consumer<BukkitRunnable>) r ->
        {
            if (ticksLived.addAndGet(check) >= timeOut ||
                (p.getLocation().getWorld().equals(teleportTo.getWorld()) &&
                 p.getLocation().distance(teleportTo) <= 4)
            )
            {
                // Clears the holder's pending task and stops this timer before respawning, so the
                // respawn happens once.
                holder.cancelPendingTask();
                r.cancel();
                respawnAndRefresh(holder, p, teleportTo);
            }
        }, check, check));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerMove(PlayerMoveEvent e)
    {
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(e.getPlayer());
        if (holder == null)
            return;
        EntityUtil.getInstance().onPlayerMove(e.getPlayer(), e.getFrom(), e.getTo());
        holder.onMove();
    }

    @EventHandler
    private void onInventoryClick(InventoryClickEvent e)
    {
        if (!(e.getWhoClicked() instanceof Player))
            return;
        Player p = (Player) e.getWhoClicked();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
        if (holder == null)
            return;
        // Every click, in any inventory, is cancelled while the player is in the wardrobe.
        if (holder.isInWardrobe())
        {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerRiptide(PlayerRiptideEvent e)
    {
        Player p = e.getPlayer();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
        if (holder == null)
            return;
        // Polls every 5 ticks until the riptide ends, then clears the riptide flag and shows
        // cosmetics. This is the restore step RiptideActivationListener leaves to this handler.
        // The timer cancels itself if the player goes offline.
        TaskScheduler.runTimer((Consumer<BukkitRunnable>) r ->
        {
            if (!p.isOnline())
            {
                r.cancel();
                return;
            }
            if (p.isRiptiding())
                return;
            holder.setRiptideActive(false);
            holder.showCosmetics();
            r.cancel();
        }, 5, 5);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onWorldLoad(WorldLoadEvent e)
    {
        // Each world load and unload is passed on to Config.
        Config.loadWorld(e.getWorld());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onWorldUnload(WorldUnloadEvent e)
    {
        Config.unloadWorld(e.getWorld());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent e)
    {
        Player p = e.getPlayer();
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
        if (holder == null)
            return;
        // Command filtering applies only while the player is in the wardrobe.
        if (!holder.isInWardrobe())
            return;

        if (Config.commandBlacklistEnabled)
        {
            // The command name is the first space-separated token, with every slash removed, in
            // lower case: '/Spawn now' becomes 'spawn'. Blacklisted names are cancelled and the
            // player is told why.
            String cmd = e.getMessage().split(" ")[0].replace("/", "").toLowerCase();
            if (Config.commandBlacklist.contains(cmd))
            {
                e.setCancelled(true);
                ErrorLogger.sendMessage(e.getPlayer(),
                        Main.getPlugin().messages.getMessage("message-command-disabled-in-wardrobe"));
                return;
            }
        }

        // When both lists are enabled, a command must pass both checks: it must not be
        // blacklisted, and it must be on the whitelist.
        if (Config.commandWhitelistEnabled)
        {
            String cmd = e.getMessage().split(" ")[0].replace("/", "").toLowerCase();
            if (!Config.commandWhitelist.contains(cmd))
            {
                e.setCancelled(true);
                ErrorLogger.sendMessage(e.getPlayer(),
                        Main.getPlugin().messages.getMessage("message-command-disabled-in-wardrobe"));
            }
        }
    }

    private void handleCreativeArmorClick(InventoryCreativeEvent event)
    {
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player p = (Player) event.getWhoClicked();
        if (event.getSlotType() != InventoryType.SlotType.ARMOR)
            return;
        CosmeticHolder holder = CosmeticManager.INSTANCE.getHolder(p);
        if (holder == null)
            return;

        if (holder.hasCosmeticHat() && p.getGameMode() == GameMode.CREATIVE)
        {
            CosmeticItem ci = holder.getCosmeticHat();
            if (event.getSlot() == HELMET_SLOT + 34 &&
                event.getCursor().getType() == Material.AIR &&
                event.getAction() == InventoryAction.PLACE_ALL)
            {
                event.setCursor(ci.toItemStack());
                event.setCurrentItem(holder.getSavedHelmet());
            }
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent e)
    {
        // Covers ItemsAdder enabling after this plugin; initIfItemsAdderPresent ignores repeat
        // calls once its listener exists.
        if (e.getPlugin().getName().equals("ItemsAdder"))
            ItemsAdderListener.initIfItemsAdderPresent();
    }
}
