// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    private Result useInteractedBlock;
    private Result useItemInHand = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace blockFace, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = blockFace;
        this.hand = hand;
        // As on a real server, a click in the air has no block to use, so it arrives cancelled.
        this.useInteractedBlock = clickedBlock == null ? Result.DENY : Result.DEFAULT;
    }

    /** Cancelled means the clicked block is not used; cancelling denies both the block and the item. */
    @Override
    public boolean isCancelled() {
        return useInteractedBlock == Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        useInteractedBlock = cancelled ? Result.DENY : Result.DEFAULT;
        useItemInHand = useInteractedBlock;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Result useInteractedBlock() {
        return useInteractedBlock;
    }

    public void setUseInteractedBlock(Result result) {
        this.useInteractedBlock = result;
    }

    public Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Result result) {
        this.useItemInHand = result;
    }
}
