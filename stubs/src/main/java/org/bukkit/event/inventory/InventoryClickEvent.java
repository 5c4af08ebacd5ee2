// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a raw slot of a view: the top inventory's slots first, then the bottom's. */
public final class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        int topSize = view.getTopInventory().getSize();
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public Inventory getClickedInventory() {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }
}
