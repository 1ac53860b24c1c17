// Stand-in for the Bukkit API (org.bukkit.entity.Silverfish): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A silverfish. */
public class Silverfish extends Monster {

    public Silverfish(EntityType type, Location location) {
        super(type, location);
    }

    public Silverfish(Location location) {
        this(EntityType.SILVERFISH, location);
    }
}
