// Stand-in for the Bukkit API (org.bukkit.entity.Monster): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A hostile mob. */
public class Monster extends Creature {

    public Monster(EntityType type, Location location) {
        super(type, location);
    }

    /**
     * A Monster built from a location alone is typed ZOMBIE; in Bukkit, Monster is an interface
     * and has no constructor.
     */
    public Monster(Location location) {
        this(EntityType.ZOMBIE, location);
    }
}
