// Stand-in for the Minecraft server (NMS, 1.20.4 names): an entity's synced values (metadata), kept by id, with dirty tracking.
package net.minecraft.network.syncher;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class DataWatcher
{
    private final Entity entity;
    /** The items by their key's id, in the order they were defined. */
    private final Int2ObjectMap<Item<?>> itemsById = new Int2ObjectLinkedOpenHashMap<>();

    public DataWatcher(Entity entity)
    {
        this.entity = entity;
    }

    /** Registers a value with its starting value; the entity classes call this while they are built. */
    public <T> void define(DataWatcherObject<T> key, T value)
    {
        // Only duplicates are rejected here; the real class also throws for ids above 254.
        if (itemsById.containsKey(key.a()))
        {
            throw new IllegalArgumentException("Duplicate id " + key.a() + " in " + entity.getClass().getSimpleName());
        }
        itemsById.put(key.a(), new Item<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(DataWatcherObject<T> key)
    {
        Item<T> item = (Item<T>) itemsById.get(key.a());
        if (item == null)
        {
            throw new IllegalArgumentException("Unknown data id " + key.a() + " for " + entity.getClass().getSimpleName());
        }
        return item;
    }

    /** The value. */
    public <T> T b(DataWatcherObject<T> key)
    {
        return item(key).b();
    }

    /** Sets the value; a changed value is marked dirty. */
    public <T> void b(DataWatcherObject<T> key, T value)
    {
        Item<T> item = item(key);
        if (!Objects.equals(item.b(), value))
        {
            // Unlike the real class, the entity is not told of the changed value here.
            item.a(value);
        }
    }

    /** The dirty values packed (their dirty mark cleared), or null when none is dirty. */
    public List<b<?>> b()
    {
        List<b<?>> list = null;
        for (Item<?> item : itemsById.values())
        {
            if (item.dirty)
            {
                item.dirty = false;
                if (list == null)
                {
                    list = new ArrayList<>();
                }
                list.add(item.e());
            }
        }
        return list;
    }

    /** All values packed. */
    public List<b<?>> c()
    {
        List<b<?>> list = new ArrayList<>();
        for (Item<?> item : itemsById.values())
        {
            list.add(item.e());
        }
        return list;
    }

    public static class Item<T>
    {
        private final DataWatcherObject<T> accessor;
        private T value;
        private boolean dirty;

        public Item(DataWatcherObject<T> accessor, T value)
        {
            this.accessor = accessor;
            this.value = value;
        }

        /** Sets the value and marks it dirty. */
        public void a(T value)
        {
            this.value = value;
            this.dirty = true;
        }

        public T b()
        {
            return value;
        }

        /** The packed value, as the metadata packet carries it. */
        public b<T> e()
        {
            return new b<>(accessor.a(), value);
        }
    }

    /** A packed value: the id and the value. */
    public record b<T>(int id, T value)
    {
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Sets the value (1.17.1). */
    public <T> void set(DataWatcherObject<T> key, T value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The value (1.17.1). */
    public <T> T get(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The value (1.18.2, 1.19.2, 1.19.3, 1.19.4). */
    public <T> T a(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
