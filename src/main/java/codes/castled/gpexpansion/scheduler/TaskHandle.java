package codes.castled.gpexpansion.scheduler;

/**
 * A scheduled task that can be stopped.
 */
@FunctionalInterface
public interface TaskHandle {

    /** Stops the task; it does not run again. */
    void cancel();
}
