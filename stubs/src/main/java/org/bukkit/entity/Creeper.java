// Stand-in for the Bukkit API (org.bukkit.entity.Creeper): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A creeper. */
public class Creeper extends Monster {

    public Creeper(EntityType type, Location location) {
        super(type, location);
    }

    public Creeper(Location location) {
        this(EntityType.CREEPER, location);
    }
}
