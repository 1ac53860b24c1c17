/*
 * Gives callers one scheduling API shaped like per-region and per-entity schedulers, but sends
 * every call to the Bukkit scheduler. Location arguments are accepted and ignored. Entity tasks
 * check when they run that their player is still online.
 */
package codes.castled.gpexpansion.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling helpers named after region/entity/global schedulers. On this platform every form
 * runs on the Bukkit scheduler: the main thread, or a worker thread for the async form.
 */
public final class SchedulerAdapter {

    private SchedulerAdapter() {
    }

    /** Runs {@code task} on the main thread after {@code delay} ticks, then every {@code period} ticks. */
    public static TaskHandle runRepeatingGlobal(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask handle = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        // The method reference serves as the TaskHandle, so cancel stops the Bukkit timer.
        return handle::cancel;
    }

    /** Whether the current thread may touch {@code location}: here, whether it is the main thread. */
    public static boolean isOwnedByCurrentRegion(Location location) {
        // Every location belongs to the main thread here, so the answer depends only on the
        // calling thread.
        return Bukkit.isPrimaryThread();
    }

    /** Runs {@code task} on the main thread on the next tick (the thread owning {@code location}). */
    public static void runAtLocation(Plugin plugin, Location location, Runnable task) {
        // Even a call already on the main thread waits for the next tick.
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs {@code task} on the main thread after {@code delay} ticks. */
    public static void runAtLocationLater(Plugin plugin, Location location, Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    /**
     * Runs {@code task} on the main thread on the next tick. If the player is no longer online
     * by then, {@code retired} runs instead (when not null).
     */
    public static void runEntity(Plugin plugin, Player player, Runnable task, Runnable retired) {
        // The player object is captured now and checked when the task runs, one tick later.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                task.run();
            } else if (retired != null) {
                retired.run();
            }
        });
    }

    /** Runs {@code task} on the main thread after {@code delay} ticks, skipped if the player left. */
    public static void runLaterEntity(Plugin plugin, Player player, Runnable task, long delay) {
        // If the player leaves before the delay ends, the task does nothing and no fallback runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                task.run();
            }
        }, delay);
    }

    /** Runs {@code task} on a worker thread right away. */
    public static void runAsyncNow(Plugin plugin, Runnable task) {
        // The task runs off the main thread, so it must not touch worlds, blocks or entities.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }
}
