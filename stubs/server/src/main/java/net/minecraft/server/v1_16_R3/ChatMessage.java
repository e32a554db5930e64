// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a translated chat component).
package net.minecraft.server.v1_16_R3;

public class ChatMessage implements IChatMutableComponent
{
    public ChatMessage(String key, Object... args)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    @Override
    public IChatMutableComponent mutableCopy()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    @Override
    public IChatMutableComponent a(EnumChatFormat format)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    @Override
    public IChatMutableComponent addSibling(IChatBaseComponent sibling)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
