// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): a FileConfiguration in YAML, handed on to snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration
{
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private static Yaml yaml()
    {
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        // The loader keeps snakeyaml's default limits (50 aliases per collection, about 3 MB of
        // input), which Bukkit raises to Integer.MAX_VALUE.
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString()
    {
        Map<String, Object> values = toMap(this);
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private static Map<String, Object> toMap(MemorySection section)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet())
            result.put(e.getKey(), e.getValue() instanceof MemorySection child ? toMap(child) : e.getValue());
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException
    {
        Object loaded;
        try
        {
            loaded = yaml().load(contents);
        }
        catch (YAMLException e)
        {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        // Comments and the header of the text are dropped here, whereas Bukkit keeps them and
        // writes them back on save.
        map.clear();
        if (loaded == null)
            return;
        if (!(loaded instanceof Map<?, ?> values))
            throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : values.entrySet())
        {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m)
                createSection(key, m);
            else
                set(key, e.getValue());
        }
    }

    /** A configuration of the file; empty when the file is missing or broken (a broken file is logged). */
    public static YamlConfiguration loadConfiguration(File file)
    {
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(file);
        }
        catch (FileNotFoundException | NoSuchFileException e)
        {
            // a missing file gives an empty configuration
        }
        catch (IOException | InvalidConfigurationException e)
        {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader)
    {
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(reader);
        }
        catch (IOException | InvalidConfigurationException e)
        {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
