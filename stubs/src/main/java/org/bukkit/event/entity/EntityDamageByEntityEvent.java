// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another entity; EntityDamageEvent listeners see it too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause) {
        super(damagee, cause);
        this.damager = damager;
    }

    /** The entity dealing the damage (a projectile, not its shooter, for ranged hits). */
    public Entity getDamager() {
        return damager;
    }
}
