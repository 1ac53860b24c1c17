// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerSignOpenEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A sign editor is about to open for the player (the stand-in fires it when a sign is placed). */
public class PlayerSignOpenEvent extends PlayerEvent implements Cancellable {

    private final Sign sign;
    private boolean cancelled;

    public PlayerSignOpenEvent(Player who, Sign sign) {
        super(who);
        this.sign = sign;
    }

    public Sign getSign() {
        return sign;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
