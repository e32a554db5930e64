// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a chat component that can be styled).
package net.minecraft.server.v1_16_R3;

public interface IChatMutableComponent extends IChatBaseComponent
{
    /** Adds a format. */
    IChatMutableComponent a(EnumChatFormat format);

    IChatMutableComponent addSibling(IChatBaseComponent sibling);
}
