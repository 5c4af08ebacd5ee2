// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** 36 storage slots, the first nine the hotbar, plus the off hand. */
public final class PlayerInventory extends Inventory {
    private ItemStack offHand;
    private int heldItemSlot;

    public PlayerInventory(Player owner) {
        super(36, owner.getName());
    }

    public void setHeldItemSlot(int heldItemSlot) {
        this.heldItemSlot = heldItemSlot;
    }

    /** The live stack in the held slot, so changing its amount changes the inventory; air when empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldItemSlot);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void setStorageContents(ItemStack[] items) {
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }
}
