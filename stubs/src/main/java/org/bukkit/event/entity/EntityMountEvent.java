// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityMountEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity mounts another entity (a player a horse, a boat, ...). */
public class EntityMountEvent extends EntityEvent implements Cancellable {

    private final Entity mount;
    private boolean cancelled;

    public EntityMountEvent(Entity what, Entity mount) {
        super(what);
        this.mount = mount;
    }

    /** The entity being mounted. */
    public Entity getMount() {
        return mount;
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
