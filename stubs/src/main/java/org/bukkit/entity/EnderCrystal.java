// Stand-in for the Bukkit API (org.bukkit.entity.EnderCrystal): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An end crystal. */
public class EnderCrystal extends Entity {

    public EnderCrystal(EntityType type, Location location) {
        super(type, location);
    }

    public EnderCrystal(Location location) {
        this(EntityType.END_CRYSTAL, location);
    }
}
