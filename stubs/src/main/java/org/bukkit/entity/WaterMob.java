// Stand-in for the Bukkit API (org.bukkit.entity.WaterMob): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A water mob (squid, fish, ...). */
public class WaterMob extends Creature {

    public WaterMob(EntityType type, Location location) {
        super(type, location);
    }

    /**
     * A WaterMob built from a location alone is typed SQUID; in Bukkit, WaterMob is an interface
     * and has no constructor.
     */
    public WaterMob(Location location) {
        this(EntityType.SQUID, location);
    }
}
