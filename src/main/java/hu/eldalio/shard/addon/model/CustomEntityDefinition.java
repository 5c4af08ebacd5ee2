/*
 * Immutable record holding one addon entity's base mob, damage flags, model and spawn egg
 * settings.
 */
package hu.eldalio.shard.addon.model;

import java.util.List;

import org.bukkit.entity.EntityType;

public record CustomEntityDefinition(String addonName, String id, boolean sunBurn, boolean fallDamage, String modelPath, EntityType baseMob, String spawnEggDisplayName, List<String> spawnEggLore, String spawnEggTexturePath, int customModelData) {
}
