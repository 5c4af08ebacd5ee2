/*
 * Turns addon recipe definitions into shaped crafting recipes and registers them with the server.
 * registerRecipes first removes each recipe already registered under the plugin's namespace with
 * the recipe_ prefix, then builds every addon's recipes. A recipe whose output, pattern key or
 * ingredient can't be resolved is logged and skipped, without stopping the others. Ingredients
 * resolve to a custom item as an exact match, or else to a vanilla material.
 */
package hu.eldalio.shard.recipe;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.CustomRecipeDefinition;
import hu.eldalio.shard.item.CustomItemRegistry;
import hu.eldalio.shard.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

public final class RecipeManager {
    private final Shard plugin;

    public RecipeManager(Shard plugin) {
        this.plugin = plugin;
    }

    public void registerRecipes(List<AddonDefinition> addons, CustomItemRegistry registry) {
        // Removing first drops recipes whose definitions no longer exist, so repeated calls leave
        // only the current set registered.
        removeShardRecipes();
        for (AddonDefinition addon : addons) {
            for (CustomRecipeDefinition definition : addon.recipes().values()) {
                registerRecipe(addon.name(), definition, registry);
            }
        }
    }

    private void registerRecipe(String addonName, CustomRecipeDefinition definition, CustomItemRegistry registry) {
        ItemStack output = registry.createAnyStack(definition.output());
        if (output == null) {
            plugin.getLogger().warning("Recipe output not found: " + definition.output());
            return;
        }
        // The count from the definition overrides whatever amount the created stack had.
        output.setAmount(definition.outputCount());
        // The key has the form recipe_<normalized addon name with / as _>_<normalized id>. The
        // "recipe_" prefix must stay, because removeShardRecipes matches on it.
        NamespacedKey key = new NamespacedKey(plugin,
                "recipe_" + TextUtil.normalizeId(addonName).replace("/", "_") + "_" + TextUtil.normalizeId(definition.id()));
        ShapedRecipe recipe = new ShapedRecipe(key, output);
        List<String> pattern = normalizeEmptySlots(definition);
        // shape receives the normalized rows, so keys mapped to NOTHING are empty slots in the
        // registered recipe.
        recipe.shape(pattern.toArray(String[]::new));
        // Every non-space character left in the rows needs an ingredient entry, or the whole
        // recipe is skipped before anything is registered. For example, a row "AB" with only A
        // defined logs B as missing.
        for (String row : pattern) {
            for (char character : row.toCharArray()) {
                if (character != ' ' && !definition.ingredients().containsKey(character)) {
                    plugin.getLogger()
                            .warning("Recipe " + definition.id() + " uses missing ingredient key: " + character);
                    return;
                }
            }
        }
        for (Map.Entry<Character, String> entry : definition.ingredients().entrySet()) {
            char keyChar = entry.getKey();
            String ingredientId = entry.getValue();
            // Null and NOTHING entries were already turned into spaces, so they get no ingredient,
            // and neither does a key that no row uses, which the recipe would refuse.
            if (ingredientId == null || ingredientId.equalsIgnoreCase("NOTHING") || String.join("", pattern).indexOf(keyChar) < 0) {
                continue;
            }
            // The first ingredient that resolves to nothing aborts the recipe, so a partly filled
            // recipe is never added.
            RecipeChoice choice = choiceFor(ingredientId, registry);
            if (choice == null) {
                plugin.getLogger().warning("Recipe ingredient not found: " + ingredientId + " in " + definition.id());
                return;
            }
            recipe.setIngredient(keyChar, choice);
        }
        // This is reached only after every check has passed. The true argument asks the server to
        // resend recipes to players.
        Bukkit.addRecipe(recipe, true);
    }

    // Pattern characters mapped to "NOTHING" become empty slots.
    private List<String> normalizeEmptySlots(CustomRecipeDefinition definition) {
        List<String> normalized = new ArrayList<>();
        for (String row : definition.pattern()) {
            StringBuilder builder = new StringBuilder(row.length());
            for (char character : row.toCharArray()) {
                // Characters without an entry are kept, so the later check can report them. The
                // NOTHING match ignores case, so "nothing" also empties the slot.
                String ingredient = definition.ingredients().get(character);
                builder.append(ingredient != null && ingredient.equalsIgnoreCase("NOTHING") ? ' ' : character);
            }
            normalized.add(builder.toString());
        }
        return normalized;
    }

    private RecipeChoice choiceFor(String configured, CustomItemRegistry registry) {
        // Custom items take precedence. A value the registry resolves becomes an exact-item choice
        // even if it also names a vanilla material.
        ItemStack custom = registry.createAnyStack(configured);
        if (custom != null) {
            return new RecipeChoice.ExactChoice(custom);
        }
        // A minecraft: prefix in any letter case is stripped before lookup, so
        // "Minecraft:oak_planks" becomes "oak_planks".
        String materialName = configured.toLowerCase(Locale.ROOT).startsWith("minecraft:")
                ? configured.substring("minecraft:".length()) : configured;
        Material material = Material.matchMaterial(materialName);
        // AIR is refused as an ingredient, as is any name that matches no material. Returning null
        // tells the caller to skip the recipe.
        if (material == null || material == Material.AIR) {
            return null;
        }
        return new RecipeChoice.MaterialChoice(material);
    }

    private void removeShardRecipes() {
        // Keys are collected first and removed after the loop, so the recipe collection isn't
        // changed while it is being iterated.
        List<NamespacedKey> toRemove = new ArrayList<>();
        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            // Matches keys whose namespace is the plugin's lower-cased name and whose key starts
            // with recipe_.
            if (recipe instanceof Keyed keyed && keyed.getKey().getNamespace()
                    .equals(plugin.getName().toLowerCase(Locale.ROOT)) && keyed.getKey().getKey()
                    .startsWith("recipe_")) {
                toRemove.add(keyed.getKey());
            }
        }
        for (NamespacedKey key : toRemove) {
            Bukkit.removeRecipe(key);
        }
    }
}
