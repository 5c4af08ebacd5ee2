// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class ItemDisplay extends Display {
    private ItemStack itemStack;

    public ItemDisplay(Location location) {
        super(location, EntityType.ITEM_DISPLAY);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack == null ? null : itemStack.clone();
    }

    public void setItemDisplayTransform(ItemDisplayTransform itemDisplayTransform) {
    }

    public enum ItemDisplayTransform { NONE }
}
