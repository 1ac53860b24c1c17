// Stand-in for the Bukkit API (org.bukkit.entity.Wither): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** The wither. */
public class Wither extends Monster {

    public Wither(EntityType type, Location location) {
        super(type, location);
    }

    public Wither(Location location) {
        this(EntityType.WITHER, location);
    }
}
