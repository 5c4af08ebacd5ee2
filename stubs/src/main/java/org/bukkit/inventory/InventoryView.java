// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public final class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }
}
