// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a chat style).
package net.minecraft.server.v1_16_R3;

public class ChatModifier
{
    /** The empty style (left unset here). */
    public static ChatModifier a;

    public ChatModifier setColor(EnumChatFormat color)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    public ChatModifier setItalic(Boolean italic)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
