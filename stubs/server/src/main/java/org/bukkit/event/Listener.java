// Stand-in for the Bukkit API (org.bukkit.event.Listener): marks a class whose @EventHandler methods get registered.
package org.bukkit.event;

public interface Listener
{
}
