// Stand-in for the Bukkit API (org.bukkit.entity.Ambient): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An ambient mob such as a bat. */
public class Ambient extends Mob {

    public Ambient(EntityType type, Location location) {
        super(type, location);
    }

    public Ambient(Location location) {
        this(EntityType.BAT, location);
    }
}
