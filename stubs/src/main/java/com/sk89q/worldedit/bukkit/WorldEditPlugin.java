// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one lazily created session per player UUID; each construction replaces the shared
 * WorldEdit instance, unlike in WorldEdit.
 */
public class WorldEditPlugin extends JavaPlugin {
    private final Map<UUID, LocalSession> sessions = new HashMap<>();

    public WorldEditPlugin() {
        WorldEdit.restart();
    }

    public LocalSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new LocalSession());
    }
}
