// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    record ExactChoice(ItemStack itemStack) implements RecipeChoice {
        @Override
        public boolean test(ItemStack item) {
            return itemStack.isSimilar(item);
        }
    }

    record MaterialChoice(Material material) implements RecipeChoice {
        @Override
        public boolean test(ItemStack item) {
            return item != null && item.getType() == material;
        }
    }
}
