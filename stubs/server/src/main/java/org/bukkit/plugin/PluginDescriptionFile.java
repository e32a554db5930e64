// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile
{
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException
    {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /** Throws InvalidDescriptionException when the YAML is broken or name, version or main is missing. */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException
    {
        Map<?, ?> map;
        try
        {
            Object loaded = new Yaml().load(reader);
            if (!(loaded instanceof Map<?, ?> m))
                throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        }
        catch (RuntimeException e)
        {
            throw new InvalidDescriptionException(e, "plugin.yml cannot be read");
        }
        // Unlike Bukkit, the name is not checked against the allowed characters and its spaces are
        // kept rather than turned into underscores.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        // A single value that is not a list becomes a one-item list here, where Bukkit rejects a
        // depend or softdepend of the wrong type; other plugin.yml keys are not read at all.
        depend = stringList(map.get("depend"));
        softDepend = stringList(map.get("softdepend"));
        commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> cmds)
        {
            for (Map.Entry<?, ?> e : cmds.entrySet())
            {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p)
                    p.forEach((k, v) -> props.put(k.toString(), v));
                commands.put(e.getKey().toString(), props);
            }
        }
    }

    /** A description without commands or dependencies (for plug-ins made in code). */
    public PluginDescriptionFile(String name, String version, String main)
    {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.of();
        this.softDepend = List.of();
        this.commands = new LinkedHashMap<>();
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException
    {
        Object value = map.get(key);
        if (value == null)
            throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    private static List<String> stringList(Object value)
    {
        if (value == null)
            return List.of();
        List<String> list = new ArrayList<>();
        if (value instanceof Iterable<?> it)
            it.forEach(o -> list.add(o.toString()));
        else
            list.add(value.toString());
        return Collections.unmodifiableList(list);
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getMain()
    {
        return main;
    }

    public List<String> getDepend()
    {
        return depend;
    }

    public List<String> getSoftDepend()
    {
        return softDepend;
    }

    /** Command name to its properties (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands()
    {
        return commands;
    }

    public String getFullName()
    {
        return name + " v" + version;
    }
}
