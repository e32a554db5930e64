// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a chat component).
package net.minecraft.server.v1_16_R3;

public interface IChatBaseComponent
{
    IChatMutableComponent mutableCopy();

    class ChatSerializer
    {
        /** The component as JSON. */
        public static String a(IChatBaseComponent component)
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
