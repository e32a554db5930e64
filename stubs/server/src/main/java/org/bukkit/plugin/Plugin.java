// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): a loaded plug-in as the server and other plug-ins see it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin
{
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    FileConfiguration getConfig();

    void reloadConfig();

    void saveConfig();

    void saveDefaultConfig();

    /** Copies the jar's resource to the same path in the data folder; an existing file is kept unless replace. */
    void saveResource(String resourcePath, boolean replace);

    /** The jar's resource, or null when there is none. */
    InputStream getResource(String filename);

    void onEnable();

    void onDisable();
}
