// Stand-in for the Bukkit API (org.bukkit.entity.Vehicle): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A rideable vehicle. */
public class Vehicle extends Entity {

    public Vehicle(EntityType type, Location location) {
        super(type, location);
    }
}
