// Stand-in for the Bukkit API (org.bukkit.entity.Enderman): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An enderman. */
public class Enderman extends Monster {

    public Enderman(EntityType type, Location location) {
        super(type, location);
    }

    public Enderman(Location location) {
        this(EntityType.ENDERMAN, location);
    }
}
