// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int previousSlot;
    private final int newSlot;

    public PlayerItemHeldEvent(Player player, int previousSlot, int newSlot) {
        super(player);
        this.previousSlot = previousSlot;
        this.newSlot = newSlot;
    }

    public int getPreviousSlot() {
        return previousSlot;
    }

    public int getNewSlot() {
        return newSlot;
    }
}
