// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): a map of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection
{
    /** Direct child keys, or (deep) every path below this section; in file order. */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    /** True when the path has a value here or in the defaults. */
    boolean contains(String path);

    /** True when the path has a value here (defaults do not count). */
    boolean isSet(String path);

    String getCurrentPath();

    String getName();

    ConfigurationSection getParent();

    /** The value at the path, else the default's value, else null. */
    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the path; a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean isDouble(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** The list's strings and primitives as text; an empty list when there is no list. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
