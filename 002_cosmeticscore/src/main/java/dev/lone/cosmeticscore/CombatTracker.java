/*
 * Records, per player, the time of their latest damage exchange so other code can ask whether they
 * fought within Config.combatTimeoutMillis. The damage handler writes timestamps through markHit,
 * and wasRecentlyHit reads them back, answering false whenever Config.combatTrackingEnabled is
 * off. unregister also drops the singleton, so the next getInstance builds a fresh tracker with an
 * empty map.
 */
package dev.lone.cosmeticscore;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class CombatTracker extends ToggleableFeature
{
    //region Boilerplate
    static private CombatTracker instance;

    public static CombatTracker getInstance()
    {
        if (instance == null)
            instance = new CombatTracker();
        return instance;
    }
    //endregion

    Map<Player, Long> lastHitTimes = new HashMap<>();

    @Override
    public boolean isEnabled()
    {
        return Config.combatTrackingEnabled;
    }

    @Override
    public void register()
    {
        ListenerRegistry.register(this);
    }

    @Override
    public void unregister()
    {
        ListenerRegistry.unregister(this);
        instance = null;
    }

    /** Record that this player just dealt or received damage. */
    public void markHit(Player p)
    {
        // Stores wall-clock milliseconds; a repeat hit overwrites the earlier time.
        lastHitTimes.put(p, System.currentTimeMillis());
    }

    /** Clear the hit record. */
    public void clearHit(Player p)
    {
        lastHitTimes.remove(p);
    }

    /**
     * Returns true if tracking is enabled and a hit has been recorded for this player within
     * {@link Config#combatTimeoutMillis}.
     */
    public boolean wasRecentlyHit(Player p)
    {
        if (!isEnabled())
            return false;
        Long last = lastHitTimes.get(p);
        if (last == null)
            return false;
        // The bound is inclusive: with a 10000 ms timeout, a hit exactly 10000 ms ago still counts
        // and one 10001 ms ago does not.
        return (System.currentTimeMillis() - last) <= Config.combatTimeoutMillis;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    private void onEntityDamageByEntity(EntityDamageByEntityEvent e)
    {
        if (ListenerRegistry.isIgnored(e))
            return;

        // With bothWays on, only player-versus-player damage marks anyone; otherwise any player on
        // either side is marked, including one hit by a mob.
        if (Config.bothWays)
        {
            if (e.getDamager() instanceof Player attacker &&
                e.getEntity() instanceof Player victim)
            {
                markHit(attacker);
                markHit(victim);
            }
        }
        else
        {
            if (e.getEntity() instanceof Player victim)
            {
                markHit(victim);
            }
            if (e.getDamager() instanceof Player attacker)
            {
                markHit(attacker);
            }
        }
    }
}
