// Stand-in for the Minecraft server (NMS, 1.20.4 names): a registry looked up by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.MinecraftKey;

public interface IRegistry<T>
{
    /** The entry registered under the key, if any. */
    Optional<T> b(MinecraftKey key);
}
