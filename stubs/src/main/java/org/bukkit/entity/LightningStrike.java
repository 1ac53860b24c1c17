// Stand-in for the Bukkit API (org.bukkit.entity.LightningStrike): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A lightning strike. */
public class LightningStrike extends Entity {

    public LightningStrike(EntityType type, Location location) {
        super(type, location);
    }

    public LightningStrike(Location location) {
        this(EntityType.LIGHTNING_BOLT, location);
    }
}
