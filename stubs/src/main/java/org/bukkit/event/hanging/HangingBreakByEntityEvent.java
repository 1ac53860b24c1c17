// Stand-in for the Bukkit API (org.bukkit.event.hanging.HangingBreakByEntityEvent): only what the plug-in calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

/** A hanging entity is removed by an entity; HangingBreakEvent listeners see it too. */
public class HangingBreakByEntityEvent extends HangingBreakEvent {

    private final Entity remover;

    /** @param remover the entity that broke it (a projectile, not its shooter, for shots); may be null */
    public HangingBreakByEntityEvent(Hanging hanging, Entity remover) {
        super(hanging);
        this.remover = remover;
    }

    public Entity getRemover() {
        return remover;
    }
}
