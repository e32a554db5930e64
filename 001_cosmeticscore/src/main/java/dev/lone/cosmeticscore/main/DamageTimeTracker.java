/*
 * Records when players last took part in combat and answers whether that was within a configured
 * window. A lazily created singleton registers itself for damage events when settings enable it.
 * The handler marks players according to the damage mode, and wasRecentlyDamaged compares the
 * stored time against the window. onDisable unregisters the handler and drops the singleton, so
 * the next getInstance builds a fresh one.
 */
package dev.lone.cosmeticscore.main;

import java.util.HashMap;
import java.util.Map;

import dev.lone.cosmeticscore.Settings;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class DamageTimeTracker extends CosmeticHandler
{
    private static DamageTimeTracker instance;
    public static DamageTimeTracker getInstance()
    {
        if (instance == null)
            instance = new DamageTimeTracker();

        return instance;
    }

    /**
     * Keyed by Player with epoch-millisecond values; entries stay until clearDamage removes them
     * or a later hit overwrites them.
     */
    Map lastDamageTimes = new HashMap();

    DamageTimeTracker()
    {
        if (Settings.enabled)
            onEnable();
    }

    @Override
    public boolean isActive()
    {
        return Settings.enabled;
    }

    @Override
    public void onEnable()
    {
        EventUtil.registerWithMain(this);
    }

    @Override
    public void onDisable()
    {
        EventUtil.unregister(this);
        DamageTimeTracker.instance = null;
    }

    public void markDamaged(Player player)
    {
        lastDamageTimes.put(player, System.currentTimeMillis());
    }

    public void clearDamage(Player player)
    {
        lastDamageTimes.remove(player);
    }

    public boolean wasRecentlyDamaged(Player player)
    {
        // While disabled, stored entries are ignored and no player counts as damaged.
        if (!this.isActive())
            return false;

        Long lastDamage = (Long) lastDamageTimes.get(player);
        if (lastDamage == null)
            return false;
        // The bound is inclusive: with a 10000 ms window, a hit 10000 ms ago still counts, but one
        // 10001 ms ago does not.
        return System.currentTimeMillis() - lastDamage <= Settings.damageWindowMillis;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onEntityDamage(EntityDamageByEntityEvent event)
    {
        // Damage that EventUtil flags as custom is not counted at all.
        if (EventUtil.isCustomEntityDamage(event))
            return;

        // each_player: either side that is a player is marked on its own, mob hits included.
        if ("each_player".equals(Settings.damageMode))
        {
            if (event.getEntity() instanceof Player victim)
                markDamaged(victim);
            if (event.getDamager() instanceof Player attacker)
                markDamaged(attacker);
            return;
        }

        // The other modes track only player-versus-player hits.
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player))
            return;

        // In these modes the attacker is always marked.
        markDamaged((Player) event.getDamager());
        // With both_ways the player who was hit is recorded too.
        if ("both_ways".equals(Settings.damageMode))
            markDamaged((Player) event.getEntity());
    }
}
