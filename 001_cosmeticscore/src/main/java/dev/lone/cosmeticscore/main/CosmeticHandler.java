/*
 * Abstract Bukkit listener whose subclasses report activity and handle enable and disable.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.event.Listener;

public abstract class CosmeticHandler implements Listener
{

    public abstract boolean isActive();
    public abstract void onEnable();
    public abstract void onDisable();
}
