// Stand-in for the Minecraft server (NMS, 1.20.4 names): the key of one synced entity value (its id in the metadata packet).
package net.minecraft.network.syncher;

public class DataWatcherObject<T>
{
    private final int id;

    public DataWatcherObject(int id)
    {
        this.id = id;
    }

    /** The id. */
    public int a()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "DataWatcherObject[" + id + "]";
    }
}
