/*
 * Immutable record holding one addon furniture piece's display text, model, placement and model
 * data.
 */
package hu.eldalio.shard.addon.model;

import java.util.List;

public record FurnitureDefinition(String addonName, String id, String displayName, List<String> lore, String modelPath, String placement, int customModelData) {
}
