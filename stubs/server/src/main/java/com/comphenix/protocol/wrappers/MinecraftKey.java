// Stand-in for ProtocolLib (com.comphenix.protocol.wrappers.MinecraftKey): a "namespace:path" resource key.
package com.comphenix.protocol.wrappers;

/**
 * Compares by identity here; ProtocolLib's MinecraftKey compares prefix and key.
 */
public class MinecraftKey
{
    private final String prefix;
    private final String key;

    public MinecraftKey(String prefix, String key)
    {
        this.prefix = prefix;
        this.key = key;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return prefix + ":" + key;
    }
}
