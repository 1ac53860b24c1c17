// Stand-in for the Bukkit API (org.bukkit.event.hanging.HangingEvent): only what the plug-in calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

/** Base of the hanging entity (item frame, painting) events. */
public abstract class HangingEvent extends Event {

    private final Hanging hanging;

    protected HangingEvent(Hanging painting) {
        this.hanging = painting;
    }

    /** The hanging entity. */
    public Hanging getEntity() {
        return hanging;
    }
}
