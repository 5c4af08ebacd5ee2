// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event;

/** Holds the cancelled flag for every event; only the Cancellable ones expose it to the plugin manager. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum Result { DENY, DEFAULT }
}
