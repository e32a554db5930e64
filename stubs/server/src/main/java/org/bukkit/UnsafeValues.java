// Stand-in for the Bukkit API (org.bukkit.UnsafeValues): server internals; adventure-platform-bukkit reads the data version.
package org.bukkit;

public interface UnsafeValues
{
    /** The world data version of the running Minecraft release. */
    int getDataVersion();
}
