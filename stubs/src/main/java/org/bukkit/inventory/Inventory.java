// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots are a plain array in which an empty slot is null, and addItem tops up similar stacks
 * before it uses empty slots.
 */
public class Inventory {
    private final ItemStack[] contents;
    private final String title;

    public Inventory(int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return contents.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /**
     * Tops up similar stacks first, then fills empty slots; what did not fit comes back keyed by
     * the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            // A null item fails here with a NullPointerException, where Bukkit's addItem refuses
            // it with an IllegalArgumentException.
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack present = contents[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                if (contents[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    contents[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
