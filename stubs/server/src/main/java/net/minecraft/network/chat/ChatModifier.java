// Stand-in for the Minecraft server (NMS, 1.20.4 names): a chat style (colour, italic); immutable.
package net.minecraft.network.chat;

import net.minecraft.EnumChatFormat;

/**
 * Only colour and italic are kept; the real style also carries bold, underline, click and hover
 * events.
 */
public final class ChatModifier
{
    /** The empty style. */
    public static final ChatModifier a = new ChatModifier(null, null);

    public final EnumChatFormat color;
    public final Boolean italic;

    private ChatModifier(EnumChatFormat color, Boolean italic)
    {
        this.color = color;
        this.italic = italic;
    }

    /** This style with the colour. */
    public ChatModifier a(EnumChatFormat color)
    {
        return new ChatModifier(color, italic);
    }

    /** This style with italic set or cleared. */
    public ChatModifier b(Boolean italic)
    {
        return new ChatModifier(color, italic);
    }

    /** This style, with what it leaves unset taken from the other. */
    public ChatModifier over(ChatModifier other)
    {
        return new ChatModifier(color != null ? color : other.color, italic != null ? italic : other.italic);
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** This style with the colour (1.17.1). */
    public ChatModifier setColor(EnumChatFormat color)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** This style with italic set or cleared (1.17.1). */
    public ChatModifier setItalic(Boolean italic)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
