// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin
{
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private File configFile;
    private FileConfiguration newConfig;
    private Logger logger;

    /**
     * Does nothing here, whereas Bukkit's constructor throws when the class was not loaded by its
     * plug-in class loader; init supplies all state.
     */
    public JavaPlugin()
    {
    }

    /** Called once by the server right after it made the instance, before it is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader)
    {
        // Public here and without the plug-in loader that Bukkit's package-private init also
        // takes.
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        // A plain JDK logger named after the plug-in, where Bukkit gives a PluginLogger that
        // prefixes each message with the plug-in's name.
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public final String getName()
    {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription()
    {
        return description;
    }

    @Override
    public final File getDataFolder()
    {
        return dataFolder;
    }

    /** The plug-in's jar. */
    protected final File getFile()
    {
        return file;
    }

    protected final ClassLoader getClassLoader()
    {
        return classLoader;
    }

    @Override
    public final Server getServer()
    {
        return server;
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public final boolean isEnabled()
    {
        return enabled;
    }

    /** Switches the state; onEnable or onDisable runs when it changes. */
    public final void setEnabled(boolean enabled)
    {
        if (this.enabled != enabled)
        {
            this.enabled = enabled;
            if (enabled)
                onEnable();
            else
                onDisable();
        }
    }

    /** The command of that name from plugin.yml, as the server registered it; null when this plug-in has none. */
    public PluginCommand getCommand(String name)
    {
        // Only the bare lowercased name is looked up; Bukkit also tries the "pluginname:name" form
        // when this gives no command of this plug-in.
        PluginCommand command = server.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public FileConfiguration getConfig()
    {
        if (newConfig == null)
            reloadConfig();
        return newConfig;
    }

    /** Reads config.yml of the data folder, with the jar's config.yml as defaults. */
    @Override
    public void reloadConfig()
    {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null)
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    @Override
    public void saveConfig()
    {
        try
        {
            getConfig().save(configFile);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig()
    {
        if (!configFile.exists())
            saveResource("config.yml", false);
    }

    /** Throws IllegalArgumentException when the path is empty or the jar has no such resource. */
    @Override
    public void saveResource(String resourcePath, boolean replace)
    {
        if (resourcePath == null || resourcePath.isEmpty())
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null)
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (in)
        {
            if (outFile.exists() && !replace)
            {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public InputStream getResource(String filename)
    {
        if (filename == null)
            throw new IllegalArgumentException("Filename cannot be null");
        try
        {
            URL url = classLoader.getResource(filename);
            if (url == null)
                return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    public void onEnable()
    {
    }

    @Override
    public void onDisable()
    {
    }

    @Override
    public String toString()
    {
        return description.getFullName();
    }
}
