// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (the title packet).
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutTitle implements Packet
{
    public PacketPlayOutTitle(int fadeIn, int stay, int fadeOut)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public PacketPlayOutTitle(EnumTitleAction action, IChatBaseComponent text)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /**
     * The server's enum also has SUBTITLE, ACTIONBAR, TIMES, CLEAR and RESET.
     */
    public enum EnumTitleAction
    {
        TITLE
    }
}
