// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the game state packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutGameStateChange implements Packet
{
    /** The change-game-mode reason (left unset here). */
    public static a d;

    /** A reason for the game state change. */
    public static class a
    {
    }
}
