// Stand-in for FastNbt (beer.devs.fastnbt.nms.Version): server versions by the names the adapters use, oldest first;
// the running one is read from Bukkit.getBukkitVersion().
package beer.devs.fastnbt.nms;

import org.bukkit.Bukkit;

public enum Version
{
    v1_16_R3(1, 16, 4),
    v1_17_R1(1, 17, 0),
    v1_18_R2(1, 18, 2),
    v1_19_R3(1, 19, 4),
    v1_20_R1(1, 20, 0),
    v1_20_R2(1, 20, 2),
    v1_20_4(1, 20, 3),
    v1_20_6(1, 20, 5),
    v1_21_1(1, 21, 0),
    v1_21_3(1, 21, 2),
    v1_21_4(1, 21, 4),
    v1_21_5(1, 21, 5),
    v1_21_6(1, 21, 6),
    v1_21_7(1, 21, 7),
    v1_21_8(1, 21, 8),
    v1_21_10(1, 21, 9);

    /** The first Minecraft release of this version. */
    private final int[] first;

    Version(int... first)
    {
        this.first = first;
    }

    /** The newest version whose first release is not newer than the running server's Minecraft version. */
    public static Version get()
    {
        String[] parts = Bukkit.getBukkitVersion().split("-")[0].split("\\.");
        int[] running = new int[3];
        for (int i = 0; i < parts.length && i < 3; i++)
            running[i] = Integer.parseInt(parts[i]);
        Version found = null;
        for (Version version : values())
        {
            if (compare(version.first, running) <= 0)
                found = version;
        }
        if (found == null)
            throw new IllegalStateException("Unsupported server version " + Bukkit.getBukkitVersion());
        return found;
    }

    public static boolean isAtLeast(Version version)
    {
        return get().ordinal() >= version.ordinal();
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
