// Stand-in for the Bukkit API (org.bukkit.entity.AbstractVillager): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A villager or wandering trader. */
public class AbstractVillager extends Creature {

    public AbstractVillager(EntityType type, Location location) {
        super(type, location);
    }
}
