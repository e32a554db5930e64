// Stand-in for the Minecraft server (NMS, 1.20.4 names): the built-in registries, only the enchantment one.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.IRegistry;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.item.enchantment.Enchantment;

public class BuiltInRegistries
{
    private static final Map<MinecraftKey, Enchantment> ENCHANTMENTS = new ConcurrentHashMap<>();

    /** Enchantments by key; the stand-in knows no fixed list, so every key names an enchantment of that id. */
    public static final IRegistry<Enchantment> f = key -> Optional.of(ENCHANTMENTS.computeIfAbsent(key,
            k -> new Enchantment("enchantment." + k.namespace() + "." + k.path())));

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Enchantments by key (1.19.3, 1.19.4, 1.20.1, 1.20.2). */
    public static IRegistry<Enchantment> g;
    // End of compile-only names.
}
