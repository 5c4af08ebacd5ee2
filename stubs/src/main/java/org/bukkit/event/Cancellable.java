// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
