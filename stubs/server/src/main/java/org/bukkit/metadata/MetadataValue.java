// Stand-in for the Bukkit API (org.bukkit.metadata.MetadataValue): one plug-in's value attached to an object.
package org.bukkit.metadata;

public interface MetadataValue
{
    Object value();

    boolean asBoolean();
}
