// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTakeLecternBookEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player takes the book from a lectern. */
public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {

    private final Lectern lectern;
    private boolean cancelled;

    public PlayerTakeLecternBookEvent(Player who, Lectern lectern) {
        super(who);
        this.lectern = lectern;
    }

    public Lectern getLectern() {
        return lectern;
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
