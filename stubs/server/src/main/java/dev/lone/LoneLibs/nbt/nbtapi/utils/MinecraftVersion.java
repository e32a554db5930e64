// Stand-in for LoneLibs' NBT API (dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion): server versions by their
// CraftBukkit package name, oldest first; the running one is read from Bukkit.getBukkitVersion().
package dev.lone.LoneLibs.nbt.nbtapi.utils;

import org.bukkit.Bukkit;

public enum MinecraftVersion
{
    MC1_13_R1(1, 13, 0),
    MC1_15_R1(1, 15, 0),
    MC1_16_R1(1, 16, 0),
    MC1_16_R2(1, 16, 2),
    MC1_17_R1(1, 17, 0),
    MC1_18_R1(1, 18, 0),
    MC1_19_R1(1, 19, 0),
    MC1_20_R2(1, 20, 2),
    MC1_20_R3(1, 20, 3);

    /** The first Minecraft release of this version. */
    private final int[] first;

    MinecraftVersion(int... first)
    {
        this.first = first;
    }

    /** The newest version whose first release is not newer than the running server's Minecraft version. */
    public static MinecraftVersion getVersion()
    {
        // Parsed again on every call, whereas NBT-API works the running version out once and
        // caches it.
        String[] parts = Bukkit.getBukkitVersion().split("-")[0].split("\\.");
        int[] running = new int[3];
        for (int i = 0; i < parts.length && i < 3; i++)
            running[i] = Integer.parseInt(parts[i]);
        MinecraftVersion found = null;
        for (MinecraftVersion version : values())
        {
            if (compare(version.first, running) <= 0)
                found = version;
        }
        if (found == null)
            throw new IllegalStateException("Unsupported server version " + Bukkit.getBukkitVersion());
        return found;
    }

    public static boolean isAtLeastVersion(MinecraftVersion version)
    {
        return getVersion().ordinal() >= version.ordinal();
    }

    private static int compare(int[] a, int[] b)
    {
        for (int i = 0; i < 3; i++)
        {
            if (a[i] != b[i])
                return Integer.compare(a[i], b[i]);
        }
        return 0;
    }
}
