// Stand-in for the Bukkit API (org.bukkit.entity.ArmorStand): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An armor stand. */
public class ArmorStand extends LivingEntity {

    public ArmorStand(EntityType type, Location location) {
        super(type, location);
    }

    public ArmorStand(Location location) {
        this(EntityType.ARMOR_STAND, location);
    }
}
