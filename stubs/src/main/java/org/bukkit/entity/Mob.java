// Stand-in for the Bukkit API (org.bukkit.entity.Mob): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A living entity with its own behaviour. */
public class Mob extends LivingEntity {

    public Mob(EntityType type, Location location) {
        super(type, location);
    }
}
