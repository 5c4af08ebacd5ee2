/*
 * Immutable bundle of one addon's name and folder with its parsed definitions. The definitions are
 * grouped into one string-keyed map per kind: items, blocks, glyphs, furniture, entities, recipes
 * and sounds.
 */
package hu.eldalio.shard.addon.model;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public final class AddonDefinition {

    private final String name;
    private final File folder;
    private final Map<String, CustomItemDefinition> items;
    private final Map<String, CustomBlockDefinition> blocks;
    private final Map<String, GlyphDefinition> glyphs;
    private final Map<String, FurnitureDefinition> furnitures;
    private final Map<String, CustomEntityDefinition> entities;
    private final Map<String, CustomRecipeDefinition> recipes;
    private final Map<String, SoundDefinition> sounds;

    /**
     * Each map is wrapped read-only, not copied. Callers cannot change it through this object, but
     * later changes to the caller's original map still show through. Passing a null map throws
     * NullPointerException here.
     */
    public AddonDefinition(String name, File folder, Map<String, CustomItemDefinition> items, Map<String, CustomBlockDefinition> blocks, Map<String, GlyphDefinition> glyphs, Map<String, FurnitureDefinition> furnitures, Map<String, CustomEntityDefinition> entities, Map<String, CustomRecipeDefinition> recipes, Map<String, SoundDefinition> sounds) {
        this.name = name;
        this.folder = folder;
        this.items = Collections.unmodifiableMap(items);
        this.blocks = Collections.unmodifiableMap(blocks);
        this.glyphs = Collections.unmodifiableMap(glyphs);
        this.furnitures = Collections.unmodifiableMap(furnitures);
        this.entities = Collections.unmodifiableMap(entities);
        this.recipes = Collections.unmodifiableMap(recipes);
        this.sounds = Collections.unmodifiableMap(sounds);
    }

    /**
     * The map getters return the read-only wrappers, so calling put or remove on them throws
     * UnsupportedOperationException.
     */
    public String name() { return name; }
    public File folder() { return folder; }
    public Map<String, CustomItemDefinition> items() { return items; }
    public Map<String, CustomBlockDefinition> blocks() { return blocks; }
    public Map<String, GlyphDefinition> glyphs() { return glyphs; }
    public Map<String, FurnitureDefinition> furnitures() { return furnitures; }
    public Map<String, CustomEntityDefinition> entities() { return entities; }
    public Map<String, CustomRecipeDefinition> recipes() { return recipes; }
    public Map<String, SoundDefinition> sounds() { return sounds; }
}
