// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (chat colours).
package net.minecraft.server.v1_16_R3;

public enum EnumChatFormat
{
    /**
     * Only some colours are listed, so ordinals differ from the server's enum.
     */
    BLUE,
    DARK_GREEN,
    DARK_PURPLE,
    GRAY,
    RED
}
