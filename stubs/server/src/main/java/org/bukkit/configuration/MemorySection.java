// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): a ConfigurationSection kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection
{
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** For the root only. */
    protected MemorySection()
    {
        if (!(this instanceof MemoryConfiguration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a MemoryConfiguration");
        this.root = (MemoryConfiguration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path)
    {
        this.root = parent.root;
        this.parent = parent;
        this.path = path;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep)
    {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep)
    {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(this, "", deep, null, values);
        return values;
    }

    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys, Map<String, Object> values)
    {
        for (Map.Entry<String, Object> e : section.map.entrySet())
        {
            String key = prefix + e.getKey();
            if (keys != null)
                keys.add(key);
            if (values != null)
                values.put(key, e.getValue());
            if (deep && e.getValue() instanceof MemorySection child)
                collect(child, key + ".", true, keys, values);
        }
    }

    @Override
    public boolean contains(String path)
    {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path)
    {
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath()
    {
        return fullPath;
    }

    @Override
    public String getName()
    {
        return path;
    }

    @Override
    public ConfigurationSection getParent()
    {
        return parent;
    }

    /** The defaults' value for a path of this section; null when there are no defaults. */
    protected Object getDefault(String path)
    {
        MemoryConfiguration defaults = root.getDefaults();
        if (defaults == null)
            return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Object get(String path)
    {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def)
    {
        if (path.isEmpty())
            return this;
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++)
        {
            if (!(section.map.get(parts[i]) instanceof MemorySection child))
                return def;
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value)
    {
        // An empty path here stores a value under the key "", whereas Bukkit rejects an empty path
        // with IllegalArgumentException.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++)
        {
            if (section.map.get(parts[i]) instanceof MemorySection child)
                section = child;
            else
            {
                if (value == null)
                    return;
                MemorySection child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
                section = child;
            }
        }
        // A Map value is turned into a nested section in this stub, whereas Bukkit's MemorySection
        // stores the Map object as it is.
        String key = parts[parts.length - 1];
        if (value == null)
            section.map.remove(key);
        else if (value instanceof Map<?, ?> m)
            section.createSection(key, m);
        else
            section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path)
    {
        // An empty path creates a child section named "", whereas Bukkit rejects an empty path
        // with IllegalArgumentException.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++)
        {
            if (section.map.get(parts[i]) instanceof MemorySection child)
                section = child;
            else
                section = (MemorySection) section.createSection(parts[i]);
        }
        MemorySection created = new MemorySection(section, parts[parts.length - 1]);
        section.map.put(parts[parts.length - 1], created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values)
    {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet())
        {
            if (e.getValue() instanceof Map<?, ?> m)
                section.createSection(e.getKey().toString(), m);
            else
                section.set(e.getKey().toString(), e.getValue());
        }
        return section;
    }

    @Override
    public String getString(String path)
    {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def)
    {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path)
    {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path)
    {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def)
    {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path)
    {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path)
    {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def)
    {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path)
    {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0d);
    }

    @Override
    public double getDouble(String path, double def)
    {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path)
    {
        return get(path) instanceof Double;
    }

    @Override
    public boolean getBoolean(String path)
    {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def)
    {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path)
    {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<?> getList(String path)
    {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def)
    {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path)
    {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path)
    {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null)
            return result;
        for (Object o : list)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                result.add(String.valueOf(o));
        return result;
    }

    /** The section at the path; a section that only the defaults have is created here. */
    @Override
    public ConfigurationSection getConfigurationSection(String path)
    {
        Object value = get(path, null);
        if (value != null)
            return value instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path)
    {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString()
    {
        // Bukkit also appends the root's class name, as in "[path='a.b',
        // root='YamlConfiguration']"; this stub gives only the path.
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
