// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by '.'-separated path; a nested map is a child section. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The deep flag is ignored, so only this section's own keys come back, whereas Bukkit with
     * deep true also lists every nested path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map<?, ?> map ? section(map) : value);
            }
            return;
        }
        Object child = values.get(path.substring(0, dot));
        // Bukkit returns without change when a null value meets a missing parent section, but this
        // creates the missing parent even for a null value.
        if (!(child instanceof ConfigurationSection)) {
            child = new ConfigurationSection();
            values.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every item becomes text here, with null as "null" and maps too, whereas Bukkit keeps
            // only strings and primitive wrappers.
            list.forEach(item -> out.add(String.valueOf(item)));
        }
        return out;
    }

    /** Builds a section from parsed YAML, with every key as text. */
    protected static ConfigurationSection section(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    /** The plain nested maps that a YAML dumper writes. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return out;
    }
}
