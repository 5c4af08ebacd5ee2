/*
 * Immutable record tying a sound id to its addon and sound file path.
 */
package hu.eldalio.shard.addon.model;

public record SoundDefinition(String addonName, String id, String soundPath) {
}
