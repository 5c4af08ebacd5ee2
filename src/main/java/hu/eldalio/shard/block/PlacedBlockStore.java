package hu.eldalio.shard.block;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Which custom block id stands at which block position, kept in placed-blocks.yml. The live map is
 * used on the main thread only; save(snapshot) may run on another thread.
 */
public final class PlacedBlockStore {
    /**
     * World name, x, y and z joined by ';', for example "world;10;64;-3". The world name is
     * matched greedily, so it may itself contain ';'. At most nine digits always fit an int.
     */
    private static final Pattern KEY = Pattern.compile("(.+);(-?\\d{1,9});(-?\\d{1,9});(-?\\d{1,9})");

    private final File file;
    private final Map<String, String> blocks = new HashMap<>();

    public PlacedBlockStore(File file) {
        this.file = file;
    }

    /**
     * A missing or unreadable file leaves the store empty or with whatever parsed.
     */
    public void load() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            String id = yaml.getString(key);
            if (id != null) {
                blocks.put(key, id);
            }
        }
    }

    public void save() throws IOException {
        save(snapshot());
    }

    /**
     * Writes only the given copy, never the live map. Synchronized so two writes never interleave
     * in the file.
     */
    public synchronized void save(Map<String, String> snapshot) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        snapshot.forEach(yaml::set);
        yaml.save(file);
    }

    public Map<String, String> snapshot() {
        return new HashMap<>(blocks);
    }

    public Map<String, String> entries() {
        return Collections.unmodifiableMap(blocks);
    }

    public void put(Location location, String id) {
        blocks.put(key(location), id);
    }

    public String get(Location location) {
        return blocks.get(key(location));
    }

    public String remove(Location location) {
        return blocks.remove(key(location));
    }

    /**
     * Returns null for a key that does not parse, and a location with a null world when that world
     * is not loaded.
     */
    public static Location parseLocation(String key) {
        Matcher matcher = KEY.matcher(key);
        if (!matcher.matches()) {
            return null;
        }
        // Undoes the escaping in key. "%2E" goes first, so an escaped '%' followed by "2E" is
        // not read as '.'.
        String worldName = matcher.group(1).replace("%2E", ".").replace("%25", "%");
        return new Location(Bukkit.getWorld(worldName), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
    }

    /**
     * YAML paths split on '.', and world names may contain one, so '.' is escaped as "%2E" (and
     * '%' itself as "%25").
     */
    private static String key(Location location) {
        String worldName = location.getWorld().getName().replace("%", "%25").replace(".", "%2E");
        return worldName + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }
}
