// Stand-in for the Bukkit API (org.bukkit.entity.Animals): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An animal (pig, cow, sheep, ...). */
public class Animals extends Creature {

    public Animals(EntityType type, Location location) {
        super(type, location);
    }

    public Animals(Location location) {
        this(EntityType.PIG, location);
    }
}
