/*
 * Immutable record holding one addon block's display, drop, texture and state settings.
 */
package hu.eldalio.shard.addon.model;

import org.bukkit.Material;

public record CustomBlockDefinition(String addonName, String id, String displayName, Material inventoryMaterial, String type, String drop, int dropCount, int hardness, String texturePath, int customModelData, int blockState) {
}
