// Stand-in for the Bukkit API (org.bukkit.entity.Snowman): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A snow golem. */
public class Snowman extends Creature {

    public Snowman(EntityType type, Location location) {
        super(type, location);
    }

    public Snowman(Location location) {
        this(EntityType.SNOW_GOLEM, location);
    }
}
