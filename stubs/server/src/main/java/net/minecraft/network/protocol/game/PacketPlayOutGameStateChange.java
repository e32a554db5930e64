// Stand-in for the Minecraft server (NMS, 1.20.4 names): a game state event with a value (e.g. the game mode).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutGameStateChange implements Packet<PacketListenerPlayOut>
{
    /** Game mode changed (the value is the mode). */
    public static final a d = new a(3);

    public a event;
    public float param;

    public PacketPlayOutGameStateChange(a event, float param)
    {
        this.event = event;
        this.param = param;
    }

    /** The kind of event. */
    public static class a
    {
        public final int id;

        public a(int id)
        {
            this.id = id;
        }
    }

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The game mode change (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.5, 1.21.6-1.21.8, 1.21.10). */
    public static PacketPlayOutGameStateChange.a e;
    // End of compile-only names (newer servers).
}
