// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /** The namespace is the plugin's name lower-cased; the key must use [a-z0-9/._-] only. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public NamespacedKey(String namespace, String key) {
        if (!key.matches("[a-z0-9/._-]+") || !namespace.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && that.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
