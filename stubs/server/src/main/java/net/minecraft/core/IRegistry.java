// Stand-in for the Minecraft server (NMS, 1.20.4 names): a registry looked up by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.item.enchantment.Enchantment;

public interface IRegistry<T>
{
    /** The entry registered under the key, if any. */
    Optional<T> b(MinecraftKey key);

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Enchantments by key (1.19.2). */
    static IRegistry<Enchantment> W = null;
    // End of compile-only names.
}
