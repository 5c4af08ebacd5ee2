// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, RecipeChoice> choices = new LinkedHashMap<>();
    private String[] shape = new String[0];

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public ShapedRecipe shape(String... rows) {
        if (rows.length < 1 || rows.length > 3) {
            throw new IllegalArgumentException("A shape has 1 to 3 rows");
        }
        this.shape = rows.clone();
        return this;
    }

    public String[] getShape() {
        return shape.clone();
    }

    /** As on a real server, a symbol that no row of the shape holds is refused. */
    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        if (String.join("", shape).indexOf(key) < 0) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        choices.put(key, choice);
        return this;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return choices;
    }
}
