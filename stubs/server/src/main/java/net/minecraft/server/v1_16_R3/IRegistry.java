// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (a registry).
package net.minecraft.server.v1_16_R3;

import java.util.Optional;

public abstract class IRegistry<T>
{
    /** Left unset here. */
    public static IRegistry<Enchantment> ENCHANTMENT;

    public Optional<T> getOptional(MinecraftKey key)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
