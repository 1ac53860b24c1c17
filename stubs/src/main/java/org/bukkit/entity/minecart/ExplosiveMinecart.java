// Stand-in for the Bukkit API (org.bukkit.entity.minecart.ExplosiveMinecart): only what the plug-in calls.
package org.bukkit.entity.minecart;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;

/** A minecart with TNT. */
public class ExplosiveMinecart extends Minecart {

    public ExplosiveMinecart(EntityType type, Location location) {
        super(type, location);
    }

    public ExplosiveMinecart(Location location) {
        this(EntityType.TNT_MINECART, location);
    }
}
