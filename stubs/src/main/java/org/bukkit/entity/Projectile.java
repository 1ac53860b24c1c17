// Stand-in for the Bukkit API (org.bukkit.entity.Projectile): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A projectile with the source that shot it. */
public class Projectile extends Entity {

    private ProjectileSource shooter;

    public Projectile(EntityType type, Location location) {
        super(type, location);
    }

    /** Who shot it, or null. */
    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
