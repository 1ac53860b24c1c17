// Stand-in for the Bukkit API (org.bukkit.event.hanging.HangingPlaceEvent): only what the plug-in calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A hanging entity is placed. */
public class HangingPlaceEvent extends HangingEvent implements Cancellable {

    private final Player player;
    private boolean cancelled;

    /** @param player the placing player, null when none (e.g. a dispenser) */
    public HangingPlaceEvent(Hanging hanging, Player player) {
        super(hanging);
        this.player = player;
    }

    /** The placing player, or null. */
    public Player getPlayer() {
        return player;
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
