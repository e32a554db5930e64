// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a namespaced id).
package net.minecraft.server.v1_16_R3;

public class MinecraftKey
{
    /** Parses "namespace:path". */
    public static MinecraftKey a(String id)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
