// Stand-in for the Bukkit API (org.bukkit.entity.Ravager): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A ravager. */
public class Ravager extends Monster {

    public Ravager(EntityType type, Location location) {
        super(type, location);
    }

    public Ravager(Location location) {
        this(EntityType.RAVAGER, location);
    }
}
