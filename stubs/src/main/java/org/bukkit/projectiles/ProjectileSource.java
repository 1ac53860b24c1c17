// Stand-in for the Bukkit API (org.bukkit.projectiles.ProjectileSource): only what the plug-in calls.
package org.bukkit.projectiles;

/** Something that can shoot projectiles (a living entity or a dispenser). */
public interface ProjectileSource {
}
