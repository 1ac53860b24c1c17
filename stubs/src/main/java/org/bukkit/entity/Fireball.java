// Stand-in for the Bukkit API (org.bukkit.entity.Fireball): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A fireball. */
public class Fireball extends Projectile {

    public Fireball(EntityType type, Location location) {
        super(type, location);
    }

    public Fireball(Location location) {
        this(EntityType.FIREBALL, location);
    }
}
