/*
 * Immutable record holding one addon item's display text, base material, model, category, combat
 * and food values, and stack settings.
 */
package hu.eldalio.shard.addon.model;

import java.util.List;

import org.bukkit.Material;

public record CustomItemDefinition(String addonName, String id, String displayName, List<String> lore, Material baseMaterial, String texturePath, String modelPath, ItemCategory category, int customModelData, int damage, int durability, int miningEfficiency, int nutrition, boolean stackConfigured, boolean stackable, int maxStackSize) {
}
