// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** An entity that lives (mobs, armor stands, players); it can shoot projectiles. */
public class LivingEntity extends Entity implements ProjectileSource {

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
    }
}
