// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
