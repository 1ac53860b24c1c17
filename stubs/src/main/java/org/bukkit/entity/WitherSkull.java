// Stand-in for the Bukkit API (org.bukkit.entity.WitherSkull): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A wither skull. */
public class WitherSkull extends Fireball {

    public WitherSkull(EntityType type, Location location) {
        super(type, location);
    }

    public WitherSkull(Location location) {
        this(EntityType.WITHER_SKULL, location);
    }
}
