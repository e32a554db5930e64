/*
 * Wires wardrobe behavior into both Bukkit events and ProtocolLib packet listeners. register()
 * adds this Bukkit listener plus four client packet listeners, which all share this instance for
 * the per-player slot state. A server-side action bar listener is managed separately so reload()
 * can swap it. The Bukkit handlers close the wardrobe on death, on a teleport away from the
 * wardrobe locations and on a world change, and they turn clicks into wardrobe actions.
 */
package dev.lone.cosmeticscore.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;

import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import fr.mrmicky.fastinv.FastInv;

import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

public class PlayerCosmeticsListener implements Listener
{
    // Last hotbar slot state per player, used by HeldItemSlotListener
    WeakHashMap<Player, SlotState> playerStates = new WeakHashMap<>();
    /**
     * Kept so that a later update can remove the current adapter before deciding whether to add a
     * new one.
     */
    PacketAdapter  actionBarListener;
    
    /**
     * Each call adds the four client packet listeners again; only the action bar listener is
     * removed before being re-added. Steer-vehicle and use-entity run at HIGHEST priority, look
     * and held-slot at MONITOR.
     */
    public void register(Plugin plugin)
    {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        ProtocolLibrary.getProtocolManager().addPacketListener(new SteerVehicleListener(this, PacketAdapter
                .params()
                .plugin(plugin)
                .listenerPriority(ListenerPriority.HIGHEST)
                .types(PacketType.Play.Client.STEER_VEHICLE)));
        
        // LookListener
        ProtocolLibrary.getProtocolManager().addPacketListener(new LookListener(this, PacketAdapter.params()
                .plugin(plugin)
                .listenerPriority(ListenerPriority.MONITOR)
                .types(PacketType.Play.Client.LOOK)));
        
        // HeldItemSlotListener
        ProtocolLibrary.getProtocolManager()
                .addPacketListener(new HeldItemSlotListener(this, PacketAdapter.params()
                        .plugin(plugin)
                        .listenerPriority(ListenerPriority.MONITOR)
                        .types(PacketType.Play.Client.HELD_ITEM_SLOT)));
        
        ProtocolLibrary.getProtocolManager().addPacketListener(new UseEntityListener(this,
                PacketAdapter.params()
                        .plugin(plugin)
                        .listenerPriority(ListenerPriority.HIGHEST)
                        .types(PacketType.Play.Client.USE_ENTITY)));
        
        updateActionBarListener(plugin);
    }

    /**
     * Removes any existing adapter, then adds a new one only when Settings.actionBarEnabled is
     * true and the server is at least 1.17 R1.
     */
    private void updateActionBarListener(Plugin plugin)
    {
        if(actionBarListener != null)
        {
            ProtocolLibrary.getProtocolManager().removePacketListener(actionBarListener);
        }
        
        if(!Settings.actionBarEnabled)
            return;
        if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1))
        {
            actionBarListener = new ActionBarTextListener(this, PacketAdapter.params()
                    .plugin(plugin)
                    .listenerPriority(ListenerPriority.HIGHEST)
                    .types(PacketType.Play.Server.SET_ACTION_BAR_TEXT));
            ProtocolLibrary.getProtocolManager().addPacketListener(actionBarListener);
        }
    }
    /**
     * Re-reads only the action bar setting; the other packet listeners and the Bukkit handlers
     * stay as they were registered.
     */
    public void reload(Plugin plugin)
    {
        updateActionBarListener(plugin);
    }
    
    @EventHandler
    private void onPlayerDeath(PlayerDeathEvent event)
    {
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(event.getEntity());
        if(entityCosmetics == null)
        {
            return;
        }
        
        // Every death closes the wardrobe if the player has cosmetics state, whether or not the
        // wardrobe is open.
        entityCosmetics.closeWardrobe(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onPlayerTeleport(PlayerTeleportEvent event)
    {
        // Teleports that RotationUtil treats as stationary are ignored, so they never close the
        // wardrobe.
        if (RotationUtil.isStationaryTeleport(event))
        {
            return;
        }
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if(entityCosmetics == null)
            return;
        if(!entityCosmetics.isInWardrobe())
            return;
        if(event.getTo() == null)
            return;
        Location _1stLoc = Settings.getFirstLocation();
        Location _2ndLoc = Settings.getSecondLocation();
        
        // Closes when the destination is at least one block from both wardrobe locations in the
        // same world; a teleport to another world matches neither side and leaves the wardrobe
        // open.
        if ((_1stLoc.getWorld() == event.getTo().getWorld() && _1stLoc.distance(event.getTo()) >= 1) && (_2ndLoc.getWorld() == event.getTo().getWorld() && _2ndLoc.distance(event.getTo()) >= 1))
            entityCosmetics.closeWardrobe(true);
    }
    
    @EventHandler
    private void onPlayerChangedWorld(PlayerChangedWorldEvent event)
    {
        Player player = event.getPlayer();
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(player);
        if(entityCosmetics != null &&
            entityCosmetics.isInWardrobe())
        {
            // The location is read before closeWardrobe(true), and the player is teleported back
            // to it afterwards. They end where they stood after the world change, whatever closing
            // does with their position.
            Location loc = event.getPlayer().getLocation();
            entityCosmetics.closeWardrobe(true);
            player.teleport(loc);
        }
    }

    @EventHandler
    private void onPlayerInteract(PlayerInteractEvent event)
    {
        // Interact events fire once per hand; ignoring the off hand means each click is handled
        // once.
        if(event.getHand() == EquipmentSlot.OFF_HAND)
            return;
        // Clicks made while a FastInv menu is the open top inventory are left to that menu.
        if(event.getPlayer().getOpenInventory().getTopInventory().getHolder() instanceof FastInv)
            return;
        EntityCosmetics entityCosmetics = CosmeticsManager.instance.getCosmetic(event.getPlayer());
        if(entityCosmetics != null &&
            entityCosmetics.getWardrobe() != null &&
            entityCosmetics.isInWardrobe())
        {
            // A left click schedules hiding, and any other click records the enter time.
            if(PacketHelper.isLeftClick(event))
                entityCosmetics.getWardrobe().hideLater();
            else
                entityCosmetics.getWardrobe().markEnterTime();
        }
    }
}
