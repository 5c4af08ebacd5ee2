// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }
}
