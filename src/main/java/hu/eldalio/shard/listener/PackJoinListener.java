/*
 * When auto-apply is enabled in the settings, each joining player gets the plugin's latest pack,
 * scheduled 40 ticks after the join.
 */
package hu.eldalio.shard.listener;

import hu.eldalio.shard.Shard;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PackJoinListener implements Listener {
    private final Shard plugin;

    public PackJoinListener(Shard plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getSettings().autoApplyPack()) {
            return;
        }

        // 40 ticks is two seconds at the normal 20 ticks per second.
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> plugin.applyLatestPackToPlayer(event.getPlayer()), 40L);
    }
}
