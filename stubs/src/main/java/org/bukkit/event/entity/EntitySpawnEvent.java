// Stand-in for the Bukkit API (org.bukkit.event.entity.EntitySpawnEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity spawns into the world. */
public class EntitySpawnEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public EntitySpawnEvent(Entity spawnee) {
        super(spawnee);
    }

    /** Where the entity spawns. */
    public Location getLocation() {
        return getEntity().getLocation();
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
