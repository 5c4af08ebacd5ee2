// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the host's ticks; a delay below one tick still waits for the next tick. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Starts the task on its own thread at once. */
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getName() + " async task");
        thread.setDaemon(true);
        asyncThreads.add(thread);
        thread.start();
        return new BukkitTask(plugin, task, currentTick, 0L);
    }

    /** Called by the host once a tick; tasks scheduled while it runs wait for a later tick. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = new ArrayList<>(tasks);
        }
        List<BukkitTask> finished = new ArrayList<>();
        for (BukkitTask task : due) {
            if (!task.runIfDue(currentTick)) {
                finished.add(task);
            }
        }
        synchronized (this) {
            tasks.removeAll(finished);
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
            return task.isCancelled();
        });
    }

    /** Waits for every asynchronous task started so far, so the host sees what they wrote. */
    public void awaitAsyncTasks() throws InterruptedException {
        List<Thread> threads;
        synchronized (this) {
            threads = new ArrayList<>(asyncThreads);
            asyncThreads.clear();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
}
