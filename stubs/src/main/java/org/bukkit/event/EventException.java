// Stand-in for the Bukkit API (org.bukkit.event.EventException): only what the plug-in calls.
package org.bukkit.event;

/** Thrown by an EventExecutor when the handler it runs fails. */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(String message) {
        super(message);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }
}
