// Stand-in for the Bukkit API (org.bukkit.metadata.MetadataValue): one plug-in's value attached to an object.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue
{
    Object value();

    boolean asBoolean();

    /** The plug-in that set the value (one value per plug-in and key). */
    Plugin getOwningPlugin();
}
