// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.Material;

public interface RecipeChoice {
    record ExactChoice(ItemStack itemStack) implements RecipeChoice {
    }

    record MaterialChoice(Material material) implements RecipeChoice {
    }
}
