// Stand-in for the Bukkit API (org.bukkit.entity.AbstractArrow): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An arrow or trident. */
public class AbstractArrow extends Projectile {

    public AbstractArrow(EntityType type, Location location) {
        super(type, location);
    }

    public AbstractArrow(Location location) {
        this(EntityType.ARROW, location);
    }
}
