// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask): only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public class BukkitTask {

    private final BukkitScheduler scheduler;
    private final int taskId;
    private final Plugin owner;
    private final Runnable runnable;
    private final boolean sync;
    private final long period;
    private long nextRun;
    private volatile boolean cancelled;

    /**
     * Bukkit's BukkitTask is an interface; this stub is a class, built only by its scheduler, that
     * also holds the run schedule.
     */
    BukkitTask(BukkitScheduler scheduler, int taskId, Plugin owner, Runnable runnable, boolean sync, long nextRun,
               long period) {
        this.scheduler = scheduler;
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        scheduler.cancelTask(taskId);
    }

    Runnable runnable() {
        return runnable;
    }

    long period() {
        return period;
    }

    long nextRun() {
        return nextRun;
    }

    void setNextRun(long nextRun) {
        this.nextRun = nextRun;
    }

    void markCancelled() {
        cancelled = true;
    }
}
