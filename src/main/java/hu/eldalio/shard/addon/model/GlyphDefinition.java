/*
 * Immutable record holding one glyph's texture path and its x and y position.
 */
package hu.eldalio.shard.addon.model;

public record GlyphDefinition(String addonName, String id, String texturePath, int positionX, int positionY) {
}
