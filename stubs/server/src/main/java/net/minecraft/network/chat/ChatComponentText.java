// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only, literal chat text;
// only the members those versions' adapters use (the 1.20.4 server here has no such class).
package net.minecraft.network.chat;

public class ChatComponentText extends IChatMutableComponent
{
    /** Empty text (1.17.1, 1.18.2). */
    public static IChatBaseComponent d;

    /** Literal text (1.17.1, 1.18.2). */
    public ChatComponentText(String text)
    {
        super(text, null, new Object[0]);
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
