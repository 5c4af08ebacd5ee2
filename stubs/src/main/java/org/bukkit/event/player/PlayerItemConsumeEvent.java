// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public final class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItem() {
        return item.clone();
    }
}
