// Stand-in for the Bukkit API (org.bukkit.NamespacedKey): a "namespace:key" identifier.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey
{
    public static final String MINECRAFT = "minecraft";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key)
    {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches())
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key)
    {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key)
    {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (namespace minecraft); null when the text is not a valid key. */
    public static NamespacedKey fromString(String string)
    {
        // Null or empty text gives null in this stub, whereas Bukkit's fromString throws
        // IllegalArgumentException for it.
        if (string == null || string.isEmpty())
            return null;
        String[] parts = string.split(":", -1);
        String ns = MINECRAFT;
        String k;
        if (parts.length == 1)
            k = parts[0];
        else if (parts.length == 2)
        {
            if (!parts[0].isEmpty())
                ns = parts[0];
            k = parts[1];
        }
        else
            return null;
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches())
            return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode()
    {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString()
    {
        return namespace + ":" + key;
    }
}
