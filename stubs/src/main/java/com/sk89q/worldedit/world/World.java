// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.world;

/**
 * WorldEdit's view of a Bukkit world; equal when they wrap the same Bukkit world.
 */
public record World(org.bukkit.World bukkitWorld) {
}
