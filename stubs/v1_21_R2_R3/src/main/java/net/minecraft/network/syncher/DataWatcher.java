// Stand-in for the Minecraft 1.21.3 and 1.21.4 servers (NMS, v1_21_R2, v1_21_R3): compile-only variant of
// net.minecraft.network.syncher.DataWatcher, whose names clash with the shared 1.20.4 stand-in; only the members
// those versions' adapters use.
package net.minecraft.network.syncher;

import java.util.List;

/**
 * Each method here throws UnsupportedOperationException instead of reading or storing synced
 * values as the server's class does.
 */
public class DataWatcher
{
    /** Sets a value (1.21.3, 1.21.4). */
    public <T> void a(DataWatcherObject<T> key, T value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A value (1.21.3, 1.21.4). */
    public <T> T a(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The live item of a value (1.21.3, 1.21.4). */
    public <T> DataWatcher.Item<T> b(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The changed values, or null (1.21.3, 1.21.4). */
    public List<DataWatcher.c<?>> b()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The values that differ from their defaults (1.21.3, 1.21.4). */
    public List<DataWatcher.c<?>> c()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public static class Item<T>
    {
        /** Sets the value (1.21.3, 1.21.4). */
        public void a(T value)
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }

        /** The value (1.21.3, 1.21.4). */
        public T b()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }

        /** The value packed for a packet (1.21.3, 1.21.4). */
        public DataWatcher.c<T> e()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }

    public record c<T>(int id, T value)
    {
    }
}
