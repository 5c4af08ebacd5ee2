/*
 * Immutable record pairing a character-to-string ingredient map and pattern with an output and
 * count.
 */
package hu.eldalio.shard.addon.model;

import java.util.List;
import java.util.Map;

public record CustomRecipeDefinition(String addonName, String id, Map<Character, String> ingredients, List<String> pattern, String output, int outputCount) {
}
