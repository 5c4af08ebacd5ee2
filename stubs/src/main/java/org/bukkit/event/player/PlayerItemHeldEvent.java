// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    /** Fired before the held slot changes. */
    public PlayerItemHeldEvent(Player player) {
        super(player);
    }
}
