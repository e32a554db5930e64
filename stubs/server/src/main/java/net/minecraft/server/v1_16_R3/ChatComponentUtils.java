// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (chat component helpers).
package net.minecraft.server.v1_16_R3;

public final class ChatComponentUtils
{
    /** Applies the style to the component. */
    public static IChatMutableComponent a(IChatMutableComponent component, ChatModifier style)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
