/*
 * Holds the cosmetics equipped on one entity and the per-entity state they rely on: movement
 * tracking, a wardrobe session, per-viewer visibility and several on/off flags. Equipped cosmetics
 * live in one list plus two indexes, one by runtime class and one by category, which addCosmetic
 * and removeCosmetic keep in step. tick drives each cosmetic and derives velocity from the
 * positions and timestamp that updateLocation records, so updateLocation must run between ticks
 * for movement checks to see motion. Spawning and despawning triggered by the toggles runs later
 * through Scheduler, not inline.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Settings;
import dev.lone.cosmeticscore.api.temporary.event.EnterWardrobeEvent;
import dev.lone.cosmeticscore.api.temporary.event.ExitWardrobeEvent;
import dev.lone.cosmeticscore.nms.mount.PacketManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

@SuppressWarnings({"unchecked", "unused"})
public class EntityCosmetics
{
    public Entity entity;
    List<EquippedCosmetic> cosmetics = Collections.synchronizedList(new ArrayList<>());
    // Keyed by cosmetic.getClass(), the exact runtime class, so a lookup by a superclass finds
    // nothing for instances of its subclasses.
    Map<Class, List<EquippedCosmetic>> cosmeticsByType = Collections.synchronizedMap(new HashMap<>());
    Map<CosmeticType2, List<EquippedCosmetic>> cosmeticsByCategory = Collections.synchronizedMap(new HashMap<>());

    private HeadCosmetic hat;
    ItemStack item;
    public boolean needsRefresh;
    protected Vector velocity;
    protected Location lastLocation;
    protected double distance;
    long lastUpdateTime;
    // Counts consecutive ticks in which the last recorded distance was above zero.
    int movingTicks;
    private boolean suppressed;
    Wardrobe wardrobe;
    public boolean visible;
    private boolean cosmeticsDisabled;
    private boolean bodyHidden;
    volatile boolean inWardrobe;
    volatile boolean frozen;

    private volatile boolean locked;
    public boolean enabled;
    public BukkitTask task;

    // A player's presence here means this entity's cosmetics were hidden from them. Only presence
    // is checked, and the stored byte is always 0. Weak keys let entries drop once a Player object
    // is no longer referenced elsewhere.
    public WeakHashMap<Player, Byte> viewers = new WeakHashMap<>();

    public EntityCosmetics(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * Direct access to the cosmetics list.<br>
     * Use addCosmetic() to add, removeCosmetic() to remove cosmetics!!
     */
    public List<EquippedCosmetic> getCosmetics()
    {
        return cosmetics;
    }

    public List getCosmeticsOfTypes(Class... types)
    {
        List list = new ArrayList();
        // Results are concatenated in argument order, so passing a class twice lists its cosmetics
        // twice.
        for (Class k : types)
        {
            List temp = findCosmeticsOfType(k);
            if (temp != null) list.addAll(temp);
        }
        return list;
    }

    public List getCosmeticsOfType(Class cosmeticType)
    {
        List temp = findCosmeticsOfType(cosmeticType);
        // A hit returns the live index list itself; a miss returns a fresh empty list that is not
        // registered anywhere.
        return (temp == null) ? new ArrayList() : temp;
    }

    public List findCosmeticsOfType(Class type)
    {
        return cosmeticsByType.get(type);
    }

    public final int countCosmetics(CosmeticType2... types)
    {
        int count = 0;
        // Sums category list sizes, so a repeated type counts twice: with one HAT equipped,
        // countCosmetics(HAT, HAT) returns 2.
        for (CosmeticType2 t : types)
        {
            List<EquippedCosmetic> entry = cosmeticsByCategory.get(t);
            if (entry != null) count += entry.size();
        }
        return count;
    }

    public void removeAllCosmetics()
    {
        // Each cosmetic is despawned before the collections are emptied.
        for (int i = 0; i < cosmetics.size(); i++)
        {
            cosmetics.get(i).despawn();
        }
        cosmetics.clear();
        cosmeticsByType.clear();
        cosmeticsByCategory.clear();
    }

    public void removeCosmetic(EquippedCosmetic cosmetic)
    {
        if(cosmetic == null) return;

        // The cosmetic is despawned before it leaves the indexes. A null argument does nothing.
        cosmetic.despawn();
        cosmetics.remove(cosmetic);

        List tempList;
        // Uses the same keys addCosmetic used, getClass() and the definition's type, so the entry
        // leaves both indexes. Emptied lists stay in the maps.
        if ((tempList = cosmeticsByType.get(cosmetic.getClass())) != null) tempList.remove(cosmetic);
        if ((tempList = cosmeticsByCategory.get(cosmetic.getDefinition().type)) != null) tempList.remove(cosmetic);
    }

    public void tick()
    {
        for (int i = 0; i < cosmetics.size(); i++)
        {
            cosmetics.get(i).tick();
        }

        Location currentLocation = getLocation();
        // The first tick seeds lastLocation from the current position. That also enables
        // updateLocation, which returns early while lastLocation is null.
        if (lastLocation == null) lastLocation = currentLocation;
        if (isPlayer())
        {
            // For players, motion comes from isMoving, meaning the time since updateLocation last
            // ran. Velocity is the position change since lastLocation, with any NaN or infinite
            // component zeroed.
            if (isMoving())
            {
                velocity = currentLocation.toVector().subtract(lastLocation.toVector());
                if (!Double.isFinite(velocity.getX()) || !Double.isFinite(velocity.getY()) || !Double.isFinite(velocity.getZ()))
                {
                    velocity.setX(0);
                    velocity.setY(0);
                    velocity.setZ(0);
                }
            }
            else
            {
                // velocity stays null until the first movement, so it is zeroed only once it
                // exists. distance is reset so that movingTicks drops to 0 below.
                if (velocity != null)
                {
                    velocity.setX(0);
                    velocity.setY(0);
                    velocity.setZ(0);
                }
                distance = 0;
            }
        }
        else
        {
            if (entity != null) velocity = entity.getVelocity();
        }

        // Example: distance 0.3 on three ticks in a row gives movingTicks 3. One still tick resets
        // it, so isJustStarted is true only on the first moving tick.
        if (distance > 0) movingTicks++;
        else movingTicks = 0;
    }

    public void updateLocation()
    {
        if (lastLocation == null) return;

        Location currentLocation = getLocation();

        // If the previous world has been unloaded, the position is rebased and this update counts
        // as no movement; a world change likewise yields distance 0.
        if (!lastLocation.isWorldLoaded())
        {
            lastLocation = currentLocation;
            distance = 0;
            return;
        }

        if (Objects.equals(currentLocation.getWorld(), lastLocation.getWorld())) distance = currentLocation.distance(lastLocation);
        else distance = 0;

        lastLocation = currentLocation;

        // This timestamp feeds isStill: after 250 ms without an update the entity counts as still,
        // after 150 ms it does not.
        lastUpdateTime = System.currentTimeMillis();

        // Only cosmetics whose exact class is ArmorStandCosmetic are found here, because of the
        // by-class key, and each is reset after every location update.
        List temp = cosmeticsByType.get(ArmorStandCosmetic.class);
        if (temp != null)
        {
            int limit = temp.size();
            for (int i = 0; i < limit; i++)
            {
                ((ArmorStandCosmetic) temp.get(i)).reset();
            }
        }
    }

    public void addCosmetic(EquippedCosmetic cosmetic)
    {
        cosmetics.add(cosmetic);
        // Keys must match the ones removeCosmetic uses. A cosmetic added twice appears twice in
        // each collection.
        cosmeticsByType.computeIfAbsent(cosmetic.getClass(), k -> new ArrayList<>()).add(cosmetic);
        cosmeticsByCategory.computeIfAbsent(cosmetic.getDefinition().type, k -> new ArrayList<>()).add(cosmetic);
    }

    public void addCosmeticFromTemplate(Cosmetic c)
    {
        c.createCosmetic(entity);
    }

    public double getDistance()
    {
        return distance;
    }

    public Vector getVelocity()
    {
        return velocity;
    }

    public boolean isPlayer()
    {
        return entity instanceof Player;
    }

    public Location getLocation()
    {
        assert entity != null;
        return entity.getLocation();
    }

    public World getWorld()
    {
        assert entity != null;
        return entity.getWorld();
    }

    public boolean isSuppressed()
    {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed)
    {
        this.suppressed = suppressed;
    }

    public boolean isSneaking2()
    {
        if (!isPlayer() || entity == null) return false;
        return ((Player) entity).isSneaking();
    }

    public Player getPlayer()
    {
        if (isPlayer()) return ((Player) entity);
        return null;
    }

    public boolean isInWardrobe()
    {
        if (!isPlayer()) return false;
        return inWardrobe;
    }

    public void enterWardrobe()
    {
        if (!isPlayer()) throw new RuntimeException("NOT A PLAYER!");
        if (entity == null) throw new RuntimeException("Owner is null, wtf?");
        if (isInWardrobe()) return;

        // Clones the configured wardrobe corners so the wardrobe works on its own copies. A corner
        // with no world aborts with a config error sent to the player.
        Location l1 = Settings.getFirstLocation().clone(), l2 = Settings.getSecondLocation().clone();
        if (l1.getWorld() == null || l2.getWorld() == null)
        {
            if (entity instanceof Player)
                Log.sendError("Error: please check the config.yml file and make sure locations are correct.", (Player) entity);
            return;
        }

        // The event and the Wardrobe creation run later via Scheduler. A cancelled
        // EnterWardrobeEvent leaves wardrobe null.
        Scheduler.run(() ->
        {
            if (!EventUtil.callEventNotCancelled(new EnterWardrobeEvent((Player) entity))) return;
            wardrobe = new Wardrobe(this);
            wardrobe.enter(l1, l2);
        });
    }

    public void exitWardrobe()
    {
        closeWardrobe(false);
    }

    public void closeWardrobe(final boolean delete)
    {
        if (wardrobe != null)
        {
            // A wardrobe in mid-transition is left alone and stays set. delete=true exits
            // synchronously and false uses exitAsync. The exit event fires afterwards through
            // Scheduler, and cancelling it has no effect here.
            if (wardrobe.isTransitioning()) return;
            if (!delete) wardrobe.exitAsync();
            else wardrobe.exit();
            wardrobe = null;

            if(entity != null) Scheduler.run(() -> EventUtil.callEventNotCancelled(new ExitWardrobeEvent((Player) entity)));
        }
    }

    public Wardrobe getWardrobe()
    {
        return wardrobe;
    }

    public boolean hasEntity()
    {
        return entity != null;
    }

    public int getEntityId()
    {
        return entity.getEntityId();
    }

    public Entity getEntity()
    {
        return entity;
    }

    public void showBodyCosmeticsTo(Player p)
    {
        List list = cosmeticsByType.get(ItemsAdderCosmetic.class);
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                EquippedCosmetic cosmetic = (EquippedCosmetic) list.get(i);
                cosmetic.showTo(p);
            }
        }
    }

    public boolean isSpecialized()
    {
        return this instanceof WardrobeCosmetic;
    }

    @Deprecated
    public boolean isMoving()
    {
        return !isStill();
    }

    @Deprecated
    public boolean isStill()
    {
        return System.currentTimeMillis() - lastUpdateTime > 200;
    }

    @Deprecated
    public boolean isStanding()
    {
        return movingTicks == 0 && System.currentTimeMillis() - lastUpdateTime <= 500;
    }

    @Deprecated
    public boolean isJustStarted()
    {
        return movingTicks == 1;
    }

    public boolean hasHat()
    {
        return hat != null;
    }

    public void setHat(HeadCosmetic hat)
    {
        this.hat = hat;
    }

    public HeadCosmetic getHat()
    {
        return hat;
    }

    public EquippedCosmetic findCosmeticOf(Cosmetic cosmetic)
    {
        for (EquippedCosmetic c : cosmetics)
        {
            if (c.getDefinition().equals(cosmetic)) return c;
        }
        return null;
    }

    public List<EquippedCosmetic> findCosmeticsOf(Cosmetic cosmetic)
    {
        List<EquippedCosmetic> cosmetics = new ArrayList<>();
        for (EquippedCosmetic c : this.cosmetics)
        {
            if (c.getDefinition().equals(cosmetic))
                cosmetics.add(c);
        }
        return cosmetics;
    }

    public EquippedCosmetic findCosmeticByName(String name)
    {
        for (EquippedCosmetic c : cosmetics)
        {
            if (c.getDefinition().key.equals(name)) return c;
        }
        return null;
    }

    public boolean hasCosmeticOf(Cosmetic cosmeticDefinition)
    {
        return findCosmeticOf(cosmeticDefinition) != null;
    }

    public boolean hasCosmeticNamed(String name)
    {
        for (EquippedCosmetic c : cosmetics)
        {
            if (c.getDefinition().key.equals(name)) return true;
        }
        return false;
    }

    public void disableCosmetics()
    {
        if (cosmeticsDisabled) return;
        if (!isPlayer()) throw new RuntimeException("Not a player!");
        // While a task is active, toggling is refused and the flag is left unchanged. The despawn
        // itself is deferred to Scheduler.
        if (hasActiveTask()) return;

        cosmeticsDisabled = true;
        Scheduler.run(() ->
        {
            for (EquippedCosmetic c : getCosmetics())
                c.despawn();
        });
    }

    public void enableCosmetics()
    {
        enableCosmetics(false);
    }

    public void enableCosmetics(boolean skipDespawn)
    {
        if (!cosmeticsDisabled) return;
        if (!isPlayer()) throw new RuntimeException("Not a player!");
        if (hasActiveTask()) return;

        cosmeticsDisabled = false;
        // With skipDespawn true, only the flag is cleared and nothing is respawned.
        if (skipDespawn) return;
        Scheduler.run(() ->
        {
            for (EquippedCosmetic c : getCosmetics())
            {
                // Each cosmetic is marked inactive before spawn; showBodyCosmetics uses the same
                // order.
                c.setActive(false);
                c.spawn();
            }
        });
    }

    public void hideBodyCosmetics()
    {
        if (!isPlayer()) throw new RuntimeException("Not a player!");
        if (bodyHidden) return;

        bodyHidden = true;
        Scheduler.run(() ->
        {
            for (EquippedCosmetic c : getCosmetics())
            {
                // Hats and ItemsAdderCosmetic instances other than leash ones stay visible; every
                // other cosmetic is despawned.
                if (c instanceof HeadCosmetic) continue;
                if (c instanceof ItemsAdderCosmetic && !(c instanceof ItemsAdderLeashCosmetic)) continue;

                c.despawn();
            }
        });
    }

    public void showBodyCosmetics()
    {
        if (!isPlayer()) throw new RuntimeException("Not a player!");
        if (!bodyHidden) return;

        bodyHidden = false;
        Scheduler.run(() ->
        {
            for (EquippedCosmetic c : getCosmetics())
            {
                // Uses the same filter as hideBodyCosmetics, so the cosmetics it despawned are the
                // ones respawned.
                if (c instanceof HeadCosmetic) continue;
                if (c instanceof ItemsAdderCosmetic && !(c instanceof ItemsAdderLeashCosmetic)) continue;

                c.setActive(false);
                c.spawn();
            }
        });
    }

    public boolean isCosmeticsDisabled()
    {
        return cosmeticsDisabled;
    }

    public boolean hasActiveTask()
    {
        // A task counts as active until it is cancelled; cancelTask also drops the reference.
        return task != null && !task.isCancelled();
    }

    public void cancelTask()
    {
        if (task != null) task.cancel();
        task = null;
    }

    public void setTask(BukkitTask task)
    {
        this.task = task;
    }

    private void setViewer(Player p, boolean value)
    {
        if (value)
            viewers.put(p, (byte) 0);
        else
            viewers.remove(p);
    }

    private boolean isViewer(Player p)
    {
        return viewers.containsKey(p);
    }

    public void updateVisibility(Player p, Location referLoc, int maxD)
    {
        // Skips the owner, WardrobeCosmetic instances and viewers in another world, leaving their
        // state unchanged. Example: with maxD 32, a viewer 40 blocks from referLoc is hidden from,
        // and one at 32 blocks is shown.
        if(p == getEntity()) return;
        if(isSpecialized()) return;
        if(!p.getWorld().equals(getWorld())) return;

        if(p.getLocation().distance(referLoc) > maxD) hideFrom(p);
        else showTo(p);
    }

    public void checkVisibility(Player p)
    {
        if(p.equals(getPlayer())) return;

        if(entity instanceof Player)
        {
            // This only hides: a viewer who can see the owner again is not shown anything here.
            if (!p.canSee((Player) entity)) hideFrom(p);
        }
    }

    public void hideFrom(Player p)
    {
        // The viewers map makes hideFrom and showTo idempotent per viewer, so repeated calls send
        // nothing extra.
        if (isViewer(p)) return;
        for (EquippedCosmetic c : cosmetics)
        {
            c.hideFrom(p);
        }

        setViewer(p, true);
    }

    public void showTo(Player p)
    {
        if (!isViewer(p)) return;

        // When the owner counts as hidden for this viewer, nothing is sent, but the viewer is
        // still unmarked.
        if (!isPlayerHidden(p))
        {
            for (EquippedCosmetic c : cosmetics)
                c.showTo(p);
        }

        setViewer(p, false);
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isPlayerHidden(Player viewer)
    {
        if(entity instanceof LivingEntity e)
        {
            // The per-viewer canSee check runs only when ReflectionUtils reports 1.18 or newer;
            // otherwise only the entity's own states below decide.
            if(ReflectionUtils.atLeast1_18)
            {
                if(!viewer.canSee(entity)) return true;
            }
            return e.isInvisible()
                 || e.isSwimming()
                 || e.isGliding()
                 || e.isDead()
                 || !e.isValid()
                 || (entity instanceof Player pl && PacketManager.isVanished(pl));
        }
        return false;
    }

    public ItemStack getItem()
    {
        return item;
    }

    public void setItem(ItemStack item)
    {
        this.item = item;
    }

    public List<Player> getViewersInWorld()
    {
        return RotationUtil.getPlayersInWorld(getWorld());
    }
}
