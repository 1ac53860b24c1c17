// Stand-in for the Bukkit API (org.bukkit.entity.Minecart): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A minecart. */
public class Minecart extends Vehicle {

    public Minecart(EntityType type, Location location) {
        super(type, location);
    }

    public Minecart(Location location) {
        this(EntityType.MINECART, location);
    }
}
