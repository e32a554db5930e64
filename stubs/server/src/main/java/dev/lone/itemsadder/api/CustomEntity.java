// Stand-in for the ItemsAdder API (dev.lone.itemsadder.api.CustomEntity): a custom model entity made of named bones,
// either spawned on its own at a location or converting an existing living entity. Models come from an in-memory
// registry the stand-in ItemsAdder plug-in fills. A console line tells when a model appears or is removed.
package dev.lone.itemsadder.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class CustomEntity
{
    private static final Map<String, Map<String, Vector>> REGISTRY = new ConcurrentHashMap<>();
    /** The models spawned or converted and not destroyed since, oldest first. */
    private static final List<CustomEntity> LIVE = new CopyOnWriteArrayList<>();

    private final String id;
    private final LivingEntity base;
    private Location location;
    private final List<Bone> bones = new ArrayList<>();
    /** Players allowed to see it, or null for everyone. */
    private final Set<UUID> viewers;
    private final Set<UUID> removedViewers = new HashSet<>();
    private boolean destroyed;

    private CustomEntity(String id, LivingEntity base, Location location, List<Player> viewers)
    {
        this.id = id;
        this.base = base;
        this.location = location == null ? null : location.clone();
        if (viewers == null)
            this.viewers = null;
        else
        {
            this.viewers = new HashSet<>();
            for (Player player : viewers)
                this.viewers.add(player.getUniqueId());
        }
        for (Map.Entry<String, Vector> bone : REGISTRY.get(id).entrySet())
            bones.add(new Bone(bones.size(), bone.getKey(), bone.getValue()));
        LIVE.add(this);
        System.out.println("ItemsAdder: custom entity " + id + (base != null ? " on " + base.getName()
                : " at " + Math.round(location.getX()) + " " + Math.round(location.getY()) + " " + Math.round(location.getZ())));
    }

    /** The models that exist now (spawned or converted, not destroyed), oldest first (read by tests). */
    public static List<CustomEntity> getLive()
    {
        return List.copyOf(LIVE);
    }

    /** The living entity turned into this model, or null when it was spawned on its own. */
    public LivingEntity getBase()
    {
        return base;
    }

    public Location getLocation()
    {
        return currentLocation();
    }

    /** Registers (or replaces) a model: its bones by name, in id order, each at an offset from the entity's location. */
    public static void register(String namespacedId, Map<String, Vector> bones)
    {
        REGISTRY.put(namespacedId, Collections.unmodifiableMap(new LinkedHashMap<>(bones)));
    }

    public static boolean isInRegistry(String namespacedId)
    {
        return REGISTRY.containsKey(namespacedId);
    }

    /** Spawns the model for every player; null for an unknown id. */
    public static CustomEntity spawn(String namespacedId, Location location, boolean option1, boolean option2, boolean option3)
    {
        return spawn(namespacedId, location, null, option1, option2, option3, null);
    }

    /** Spawns the model seen only by the given players; the callback gets the new entity. Null for an unknown id. */
    public static CustomEntity spawn(String namespacedId, Location location, List<Player> viewers, boolean option1,
                                     boolean option2, boolean option3, Consumer<CustomEntity> onSpawn)
    {
        if (!isInRegistry(namespacedId))
            return null;
        // option1 to option3 are not read in this stub, unlike ItemsAdder, which uses them when
        // spawning.
        CustomEntity entity = new CustomEntity(namespacedId, null, location, viewers);
        if (onSpawn != null)
            onSpawn.accept(entity);
        return entity;
    }

    /** Turns the living entity into the model, which then follows it; null for an unknown id. */
    public static CustomEntity convert(String namespacedId, LivingEntity entity, boolean option1, boolean option2,
                                       boolean option3, boolean option4)
    {
        if (!isInRegistry(namespacedId))
            return null;
        // option1 to option4 are not read in this stub, unlike ItemsAdder, which uses them when
        // converting.
        return new CustomEntity(namespacedId, entity, null, null);
    }

    private Location currentLocation()
    {
        return base != null ? base.getLocation() : location.clone();
    }

    /** The bone with that name, or null. */
    public Bone getBone(String name)
    {
        for (Bone bone : bones)
        {
            if (bone.name.equals(name))
                return bone;
        }
        return null;
    }

    public Bone getBone(int id)
    {
        return bones.get(id);
    }

    public List<Bone> getBones()
    {
        return Collections.unmodifiableList(bones);
    }

    /** Tints every bone with the RGB colour. */
    public void setColorAllBones(int color)
    {
        // This only stores the value that getColor returns, whereas ItemsAdder also recolours the
        // model players see.
        for (Bone bone : bones)
            bone.color = color;
    }

    public void teleport(Location location)
    {
        if (base != null)
            base.teleport(location);
        else
            this.location = location.clone();
    }

    /** Hides the model from the player. */
    public void removeViewer(Player player)
    {
        removedViewers.add(player.getUniqueId());
    }

    /** Shows the model to the player again. */
    public void respawn(Player player)
    {
        removedViewers.remove(player.getUniqueId());
    }

    public void destroy()
    {
        destroyed = true;
        removedViewers.clear();
        LIVE.remove(this);
        System.out.println("ItemsAdder: custom entity " + id + " removed");
    }

    public class Bone
    {
        private final int id;
        private final String name;
        private final Vector offset;
        private int color = 0xFFFFFF;

        Bone(int id, String name, Vector offset)
        {
            this.id = id;
            this.name = name;
            this.offset = offset;
        }

        public int getId()
        {
            return id;
        }

        public int getColor()
        {
            return color;
        }

        /** The entity's location plus the bone's offset. */
        public Location getLocation()
        {
            return currentLocation().add(offset);
        }
    }
}
