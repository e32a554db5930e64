// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an entity's synced data).
package net.minecraft.server.v1_16_R3;

public class DataWatcher
{
    public <T> void set(DataWatcherObject<T> key, T value)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public <T> T get(DataWatcherObject<T> key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
