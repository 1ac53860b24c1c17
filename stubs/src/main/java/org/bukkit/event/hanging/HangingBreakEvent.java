// Stand-in for the Bukkit API (org.bukkit.event.hanging.HangingBreakEvent): only what the plug-in calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;

/** A hanging entity is removed. */
public class HangingBreakEvent extends HangingEvent implements Cancellable {

    private boolean cancelled;

    public HangingBreakEvent(Hanging hanging) {
        super(hanging);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
