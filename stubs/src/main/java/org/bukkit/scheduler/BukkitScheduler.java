// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on server ticks, all on the calling (main) thread. Time only moves when the server
 * ticks ({@link #tick}). Tasks due now (delay 0: runTask, runTaskAsynchronously) run at the next
 * {@link #runDueTasks()}, which the stand-in console calls after every command. "Asynchronous"
 * tasks run on the main thread too, so everything stays in a fixed order.
 */
public class BukkitScheduler {

    private final Logger logger;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period repeats every tick here; CraftBukkit also turns 0 into 1 but
        // runs a negative period only once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        BukkitTask scheduled = new BukkitTask(this, nextId++, plugin, task, sync, currentTick + Math.max(0, delay),
                period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(t -> {
            if (t.getTaskId() == taskId) {
                t.markCancelled();
                return true;
            }
            return false;
        });
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.getOwner() == plugin) {
                t.markCancelled();
                return true;
            }
            return false;
        });
    }

    public synchronized boolean isQueued(int taskId) {
        return tasks.stream().anyMatch(t -> t.getTaskId() == taskId);
    }

    /** Stand-in server: the number of ticks since the start. */
    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** Stand-in server: advances time tick by tick, running the tasks due at each tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            synchronized (this) {
                currentTick++;
            }
            runDueTasks();
        }
    }

    /**
     * Stand-in server: runs every task due at the current tick, in order of due time and scheduling,
     * including tasks those tasks schedule for now. Repeating tasks are rescheduled by their period.
     */
    public void runDueTasks() {
        for (int guard = 0; guard < 100_000; guard++) {
            BukkitTask next;
            synchronized (this) {
                // Tasks that a running task schedules with no delay run in this same pass, whereas
                // CraftBukkit runs them at the next tick.
                Optional<BukkitTask> due = tasks.stream()
                        .filter(t -> t.nextRun() <= currentTick)
                        .min(Comparator.comparingLong(BukkitTask::nextRun).thenComparingInt(BukkitTask::getTaskId));
                if (due.isEmpty()) {
                    return;
                }
                next = due.get();
                if (next.period() > 0) {
                    next.setNextRun(next.nextRun() + next.period());
                } else {
                    tasks.remove(next);
                }
            }
            try {
                next.runnable().run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + next.getTaskId() + " for "
                        + next.getOwner().getDescription().getFullName() + " generated an exception", t);
            }
        }
        logger.warning("Stopped running tasks: more than 100000 due at tick " + currentTick);
    }
}
