// Stand-in for the Bukkit API (org.bukkit.metadata.FixedMetadataValue): a metadata value that never changes.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue
{
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value)
    {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value()
    {
        return value;
    }

    @Override
    public Plugin getOwningPlugin()
    {
        return owningPlugin;
    }

    /** A Boolean as is, a number as "not zero", a string as Boolean.parseBoolean, anything else false. */
    @Override
    public boolean asBoolean()
    {
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.intValue() != 0;
        if (value instanceof String s)
            return Boolean.parseBoolean(s);
        // Bukkit returns true for any other non-null value.
        return false;
    }
}
