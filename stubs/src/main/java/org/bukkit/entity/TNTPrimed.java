// Stand-in for the Bukkit API (org.bukkit.entity.TNTPrimed): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Lit TNT with the entity that lit it. */
public class TNTPrimed extends Entity {

    private Entity source;

    public TNTPrimed(EntityType type, Location location) {
        super(type, location);
    }

    public TNTPrimed(Location location) {
        this(EntityType.TNT, location);
    }

    /** The entity that lit the TNT, or null. */
    public Entity getSource() {
        return source;
    }

    public void setSource(Entity source) {
        this.source = source;
    }
}
