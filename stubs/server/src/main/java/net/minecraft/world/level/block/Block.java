// Stand-in for the Minecraft server (NMS, 1.20.4 names): a block kind, known by its key ("minecraft:stone").
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.MinecraftKey;

public final class Block
{
    private static final Map<MinecraftKey, Block> BLOCKS = new ConcurrentHashMap<>();

    public final MinecraftKey key;

    private Block(MinecraftKey key)
    {
        this.key = key;
    }

    /** The block of the key (one instance per key). */
    public static Block byKey(String key)
    {
        return BLOCKS.computeIfAbsent(new MinecraftKey(key), Block::new);
    }

    /** The translation key of the block's name. */
    public String h()
    {
        return "block." + key.namespace() + "." + key.path();
    }

    @Override
    public String toString()
    {
        return key.toString();
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The translation key of the block's name (1.19.2, 1.19.3). */
    public String g()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The translation key of the block's name (1.20.1, 1.20.2). */
    public String f()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The block's key (1.21.3, 1.21.4, 1.21.6-1.21.8). */
    public String v()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The block's key (1.21.10). */
    public String z()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
