// Stand-in for the Minecraft server (NMS, 1.20.4 names): an open menu (window id, state id, type).
package net.minecraft.world.inventory;

public class Container
{
    private final Containers<?> type;
    /** The window id. */
    public final int j;
    private int stateId;

    public Container(Containers<?> type, int windowId)
    {
        this.type = type;
        this.j = windowId;
    }

    /** The menu type (null for the player's own inventory). */
    public Containers<?> a()
    {
        // Null for the player's own inventory here; the server throws
        // UnsupportedOperationException.
        return type;
    }

    /** Moves the state id on and returns it. */
    public int k()
    {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The menu type (1.17.1). */
    public Containers<?> getType()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Moves the state id on and returns it (1.17.1). */
    public int incrementStateId()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The container id (1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    public int l;
    // End of compile-only names (newer servers).
}
