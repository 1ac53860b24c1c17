// Stand-in for the Bukkit API (org.bukkit.entity.EnderPearl): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A thrown ender pearl. */
public class EnderPearl extends Projectile {

    public EnderPearl(EntityType type, Location location) {
        super(type, location);
    }

    public EnderPearl(Location location) {
        this(EntityType.ENDER_PEARL, location);
    }
}
