package dev.lone.cosmeticscore;

import org.bukkit.event.Listener;

/**
 * Abstract base class for optional features that can be toggled on/off via the config.
 */
public abstract class ToggleableFeature implements Listener
{
    /**
     * Called to attach the feature's listeners; unregister is its counterpart.
     */
    public abstract void register();

    public abstract void unregister();

    /** @return true when the feature should be active based on the current config. */
    public abstract boolean isEnabled();
}
