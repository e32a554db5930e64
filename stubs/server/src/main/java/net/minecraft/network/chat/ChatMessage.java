// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only, translated chat text;
// only the members those versions' adapters use (the 1.20.4 server here has no such class).
package net.minecraft.network.chat;

public class ChatMessage extends IChatMutableComponent
{
    /** A translation key with arguments (1.17.1, 1.18.2). */
    public ChatMessage(String key, Object... args)
    {
        super(null, key, args);
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
