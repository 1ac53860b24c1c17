// Stand-in for the Bukkit API (org.bukkit.event.Event): only what the plug-in calls.
package org.bukkit.event;

/**
 * Something that happened on the server, passed to listeners. Unlike Bukkit, events have no handler
 * lists: the PluginManager dispatches by the event's class and its superclasses.
 */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether the event was fired off the main thread (chat, for one). */
    public final boolean isAsynchronous() {
        return async;
    }

    /** Whether an action goes ahead: DENY stops it, ALLOW forces it, DEFAULT lets the game decide. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
