// Stand-in for the Bukkit API (org.bukkit.metadata.Metadatable): an object that plug-ins can attach values to.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable
{
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    /** Every plug-in's value under the key; an empty list when there is none. */
    List<MetadataValue> getMetadata(String metadataKey);
}
