// Stand-in for the Minecraft 1.20.6 and 1.21.1 servers (NMS, v1_20_R4, v1_21_R1): compile-only variant of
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
    /** Sets a value (1.20.6, 1.21.1). */
    public <T> void a(DataWatcherObject<T> key, T value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A value (1.20.6, 1.21.1). */
    public <T> T a(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The live item of a value (1.20.6, 1.21.1). */
    public <T> DataWatcher.Item<T> b(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The changed values, or null (1.20.6, 1.21.1). */
    public List<DataWatcher.b<?>> b()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The values that differ from their defaults (1.20.6, 1.21.1). */
    public List<DataWatcher.b<?>> c()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public static class Item<T>
    {
        /** Sets the value (1.20.6, 1.21.1). */
        public void a(T value)
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }

        /** The value (1.20.6, 1.21.1). */
        public T b()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }

        /** The value packed for a packet (1.20.6, 1.21.1). */
        public DataWatcher.b<T> e()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }

    public record b<T>(int id, T value)
    {
    }
}
