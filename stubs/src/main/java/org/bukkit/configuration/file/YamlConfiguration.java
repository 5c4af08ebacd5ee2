// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** Replaces what was loaded before; an empty text gives an empty configuration. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object parsed;
        try {
            parsed = new Yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (parsed != null && !(parsed instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        values.clear();
        if (parsed != null) {
            ((Map<?, ?>) parsed).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.isFile()) {
            try {
                configuration.load(file);
            } catch (Exception exception) {
                Logger.getAnonymousLogger().warning("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return configuration;
    }
}
