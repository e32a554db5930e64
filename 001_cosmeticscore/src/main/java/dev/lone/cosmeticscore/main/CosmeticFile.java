package dev.lone.cosmeticscore.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file. A missing file is created: copied from the jar's resource of the same path when
 * fromResources is set, otherwise empty. With saveToDisk false, a resource is read straight from
 * the jar and nothing is written.
 */
public class CosmeticFile
{
    protected Plugin plugin;
    private final String path;
    private final File file;
    private final boolean fromResources;
    private final boolean warnMissingKeys;
    private final boolean saveToDisk;
    /**
     * Replaced on every reload. Every branch of reload assigns it, so it is set once the
     * constructor returns.
     */
    private YamlConfiguration config;

    /**
     * @param inDataFolder path is relative to the plug-in's data folder (and names the resource in
     *                     the jar); otherwise it is a file path of its own
     */
    public CosmeticFile(Plugin plugin, boolean inDataFolder, String path, boolean fromResources, boolean warnMissingKeys)
    {
        this(plugin, inDataFolder, path, fromResources, warnMissingKeys, true);
    }

    public CosmeticFile(Plugin plugin, boolean inDataFolder, String path, boolean fromResources, boolean warnMissingKeys, boolean saveToDisk)
    {
        this.plugin = plugin;
        this.path = path;
        this.file = inDataFolder ? new File(plugin.getDataFolder(), path) : new File(path);
        this.fromResources = fromResources;
        this.warnMissingKeys = warnMissingKeys;
        this.saveToDisk = saveToDisk;
        // Loads at once, so the getters work as soon as construction ends.
        reload();
    }

    /**
     * Reads the file again.
     */
    public void reload()
    {
        // Resource-only files ignore the disk copy. A path absent from the jar makes this call
        // throw.
        if (fromResources && !saveToDisk)
        {
            config = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(path), StandardCharsets.UTF_8));
            return;
        }
        if (!file.exists())
        {
            if (fromResources)
            {
                // Copies the jar's default without overwriting, then falls through to load that
                // copy.
                plugin.saveResource(path, false);
            }
            else
            {
                // With no resource, a missing file starts empty and is written at once, so it
                // exists on disk afterwards.
                config = new YamlConfiguration();
                save();
                return;
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
    }

    public void save()
    {
        try
        {
            // Creates missing parent folders, so nested paths such as those under cosmetics can be
            // saved.
            file.getParentFile().mkdirs();
            config.save(file);
        }
        catch (IOException e)
        {
            // IO failures are rethrown unchecked, so callers declare nothing.
            throw new RuntimeException("Cannot save " + file, e);
        }
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        return file.getName();
    }

    public boolean contains(String key)
    {
        return config.contains(key);
    }

    public String getRaw(String key)
    {
        return config.getString(key);
    }

    public boolean getBoolean(String key)
    {
        return config.getBoolean(key);
    }

    public double getDouble(String key)
    {
        return config.getDouble(key);
    }

    public List<String> getStringList(String key)
    {
        return config.getStringList(key);
    }

    public ConfigurationSection getSection(String key)
    {
        return config.getConfigurationSection(key);
    }

    public void set(String key, Object value)
    {
        config.set(key, value);
    }

    public void logMissingKey(String key)
    {
        // Settings passes false here, so config.yml never logs missing keys.
        if (warnMissingKeys)
            plugin.getLogger().warning("Missing key '" + key + "' in " + path);
    }
}
