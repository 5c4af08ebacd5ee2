// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: due on a tick, and again every period ticks when the period is above 0. */
public final class BukkitTask {
    private final Plugin owner;
    private final Runnable runnable;
    private final long period;
    private long dueTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long dueTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.dueTick = dueTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs the task when due; false once it is done for good. */
    boolean runIfDue(long tick) {
        if (!cancelled && tick >= dueTick) {
            runnable.run();
            if (period <= 0) {
                cancelled = true;
            }
            dueTick = tick + period;
        }
        return !cancelled;
    }
}
