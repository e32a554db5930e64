// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible): something that can hold permissions.
package org.bukkit.permissions;

public interface Permissible
{
    boolean hasPermission(String name);

    boolean isOp();
}
