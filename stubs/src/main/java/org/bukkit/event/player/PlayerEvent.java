// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

    private final Player player;

    protected PlayerEvent(Player who) {
        this(who, false);
    }

    protected PlayerEvent(Player who, boolean async) {
        super(async);
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
