// Stand-in for the Bukkit API (org.bukkit.entity.Villager): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A villager. */
public class Villager extends AbstractVillager {

    public Villager(EntityType type, Location location) {
        super(type, location);
    }

    public Villager(Location location) {
        this(EntityType.VILLAGER, location);
    }
}
