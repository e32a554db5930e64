// Stand-in for the Bukkit API (org.bukkit.configuration.MemoryConfiguration): a root section that can have defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection
{
    private MemoryConfiguration defaults;

    public MemoryConfiguration()
    {
    }

    /** Values read when this configuration has none at a path. */
    public void setDefaults(MemoryConfiguration defaults)
    {
        // Null clears the defaults in this stub; Bukkit rejects null with
        // IllegalArgumentException.
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults()
    {
        return defaults;
    }

    public void addDefault(String path, Object value)
    {
        if (defaults == null)
            defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }
}
