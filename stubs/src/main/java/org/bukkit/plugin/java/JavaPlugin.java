// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin the host creates: its name, jar (or classes folder) and data folder come from the host. */
public abstract class JavaPlugin implements Plugin {
    /**
     * Takes its name, file, data folder and command names from the setup the host hands over
     * during construction, and prints log records through the host with the plugin's name in
     * front.
     */
    private final Server server;
    private final Server.PluginSetup setup;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        this.server = Bukkit.getServer();
        this.setup = server.takePluginSetup();
        setup.commands().forEach(name -> commands.put(name, new PluginCommand(name)));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.print("[" + getName() + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the host to enable or disable the plugin. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return setup.name();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return setup.dataFolder();
    }

    /** The plugin's jar, or its classes folder when it runs unpacked. */
    protected final File getFile() {
        return setup.file();
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Loads only the file on disk, while Bukkit's reloadConfig also sets the bundled config.yml as
     * defaults.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a bundled resource into the data folder, keeping an existing file unless replace is set. */
    public void saveResource(String path, boolean replace) {
        try (InputStream input = getResource(path)) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getFile());
            }
            File target = new File(getDataFolder(), path);
            // An existing file is kept silently here, where Bukkit logs a warning that it already
            // exists.
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Bukkit logs a failed copy as severe instead of throwing.
            throw new UncheckedIOException(exception);
        }
    }

    /** A bundled resource of the plugin's jar or classes folder, or null. */
    public InputStream getResource(String path) {
        File file = getFile();
        try {
            if (file.isDirectory()) {
                File resource = new File(file, path);
                return resource.isFile() ? Files.newInputStream(resource.toPath()) : null;
            }
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry(path);
                return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
            }
        } catch (IOException exception) {
            return null;
        }
    }
}
