// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): a configuration read from and saved to text.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration
{
    public abstract String saveToString();

    /** Replaces every value by those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the configuration as UTF-8, creating missing parent folders. */
    public void save(File file) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException
    {
        save(new File(file));
    }

    public void load(File file) throws IOException, InvalidConfigurationException
    {
        // A missing file throws NoSuchFileException here, while Bukkit, reading through a
        // FileInputStream, throws FileNotFoundException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException
    {
        try (BufferedReader in = reader instanceof BufferedReader b ? b : new BufferedReader(reader))
        {
            loadFromString(in.lines().collect(Collectors.joining("\n")));
        }
    }
}
