// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class BlockDamageEvent extends Event implements Cancellable {
    private final Player player;
    private final Block block;
    private boolean instaBreak;

    public BlockDamageEvent(Player player, Block block) {
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
    }

    public boolean getInstaBreak() {
        return instaBreak;
    }

    public void setInstaBreak(boolean instaBreak) {
        this.instaBreak = instaBreak;
    }
}
