/*
 * Gathers the sound definitions of every addon into one case-insensitive registry, keyed by the
 * lower-cased id in the order the addons and their sounds are iterated. Lookups, listings and
 * event-name building all read that single map, which is filled once in the constructor and not
 * changed afterwards.
 */
package hu.eldalio.shard.sound;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.SoundDefinition;
import hu.eldalio.shard.util.TextUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SoundRegistry {
    private final Shard plugin;
    private final Map<String, SoundDefinition> soundsById = new LinkedHashMap<>();

    public SoundRegistry(Shard plugin, List<AddonDefinition> addons) {
        this.plugin = plugin;
        for (AddonDefinition addon : addons) {
            for (SoundDefinition sound : addon.sounds().values()) {
                String id = sound.id().toLowerCase(Locale.ROOT);
                // The first addon to claim an id keeps it; later ones that differ only in letter
                // case count as duplicates too, since keys are lower-cased first.
                if (soundsById.containsKey(id)) {
                    plugin.getLogger().warning("Duplicate sound id skipped: " + id);
                    continue;
                }
                soundsById.put(id, sound);
            }
        }
        if (!soundsById.isEmpty()) {
            plugin.getLogger().info("Registered " + soundsById.size() + " custom sound(s).");
        }
    }

    public SoundDefinition get(String id) {
        if (id == null) {
            return null;
        }
        // Lower-cases the query the same way the keys were stored, so "Wind" and "wind" find the
        // same entry.
        return soundsById.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<SoundDefinition> sounds() {
        // Returns the map's own values view, not a copy.
        return soundsById.values();
    }

    public List<String> ids() {
        // A snapshot: later reads of the registry and changes to this list do not affect each
        // other.
        return List.copyOf(soundsById.keySet());
    }

    public String eventName(SoundDefinition definition) {
        // For id "Ambient/Wind Howl", normalizeId gives "ambient/wind_howl" and the slash swap
        // gives "ambient_wind_howl", which is then prefixed with the lower-cased plugin name and a
        // colon.
        String eventId = TextUtil.normalizeId(definition.id()).replace("/", "_");
        return plugin.getName().toLowerCase(Locale.ROOT) + ":" + eventId;
    }
}
