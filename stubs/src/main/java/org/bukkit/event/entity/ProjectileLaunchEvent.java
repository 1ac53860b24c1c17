// Stand-in for the Bukkit API (org.bukkit.event.entity.ProjectileLaunchEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;

/** A projectile is launched (thrown, shot). */
public class ProjectileLaunchEvent extends EntitySpawnEvent {

    public ProjectileLaunchEvent(Projectile projectile) {
        super(projectile);
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) super.getEntity();
    }
}
