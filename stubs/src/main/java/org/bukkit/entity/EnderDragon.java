// Stand-in for the Bukkit API (org.bukkit.entity.EnderDragon): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** The ender dragon. */
public class EnderDragon extends Mob {

    public EnderDragon(EntityType type, Location location) {
        super(type, location);
    }

    public EnderDragon(Location location) {
        this(EntityType.ENDER_DRAGON, location);
    }
}
