// Stand-in for the Bukkit API (org.bukkit.entity.Boat): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A boat. */
public class Boat extends Vehicle {

    public Boat(EntityType type, Location location) {
        super(type, location);
    }

    public Boat(Location location) {
        this(EntityType.OAK_BOAT, location);
    }
}
