// Stand-in for the Bukkit API (org.bukkit.entity.Trident): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown trident. */
public class Trident extends AbstractArrow {

    public Trident(EntityType type, Location location) {
        super(type, location);
    }

    public Trident(Location location) {
        this(EntityType.TRIDENT, location);
    }
}
