// Stand-in for the Bukkit API (org.bukkit.entity.Creature): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A mob that moves about on its own. */
public class Creature extends Mob {

    public Creature(EntityType type, Location location) {
        super(type, location);
    }
}
