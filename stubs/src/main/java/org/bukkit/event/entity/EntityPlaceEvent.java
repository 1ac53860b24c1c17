// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPlaceEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** An entity (boat, minecart, armor stand, end crystal) is placed from an item. */
public class EntityPlaceEvent extends EntityEvent implements Cancellable {

    private final Player player;
    private boolean cancelled;

    /** @param player the placing player, null when none */
    public EntityPlaceEvent(Entity entity, Player player) {
        super(entity);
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
