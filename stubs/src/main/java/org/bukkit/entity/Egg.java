// Stand-in for the Bukkit API (org.bukkit.entity.Egg): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown egg. */
public class Egg extends Projectile {

    public Egg(EntityType type, Location location) {
        super(type, location);
    }

    public Egg(Location location) {
        this(EntityType.EGG, location);
    }
}
