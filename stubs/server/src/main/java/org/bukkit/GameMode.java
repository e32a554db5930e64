// Stand-in for the Bukkit API (org.bukkit.GameMode): the four game modes.
package org.bukkit;

public enum GameMode
{
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
