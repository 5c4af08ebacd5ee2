// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Unlike Bukkit, where ConfigurationSection is an interface and FileConfiguration extends
 * MemoryConfiguration, this stub extends ConfigurationSection directly as a class.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (BufferedReader buffered = new BufferedReader(reader)) {
            loadFromString(buffered.lines().collect(Collectors.joining("\n")));
        }
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
