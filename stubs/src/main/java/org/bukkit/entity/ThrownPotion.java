// Stand-in for the Bukkit API (org.bukkit.entity.ThrownPotion): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown potion. */
public class ThrownPotion extends Projectile {

    public ThrownPotion(EntityType type, Location location) {
        super(type, location);
    }

    /**
     * A ThrownPotion built from a location alone is typed SPLASH_POTION; in Bukkit, ThrownPotion
     * is an interface and has no constructor.
     */
    public ThrownPotion(Location location) {
        this(EntityType.SPLASH_POTION, location);
    }
}
