// Stand-in for the Bukkit API (org.bukkit.entity.Hanging): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An entity hanging on a block face (painting, item frame). */
public class Hanging extends Entity {

    public Hanging(EntityType type, Location location) {
        super(type, location);
    }
}
