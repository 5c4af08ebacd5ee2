// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Fired after the host has put the held block item's material at the position. */
public final class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        this.placed = placed;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }
}
