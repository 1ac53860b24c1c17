// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleDamageEvent): only what the plug-in calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/** A vehicle takes damage. */
public class VehicleDamageEvent extends VehicleEvent implements Cancellable {

    private final Entity attacker;
    private boolean cancelled;

    /** @param attacker the damaging entity, null when none */
    public VehicleDamageEvent(Vehicle vehicle, Entity attacker) {
        super(vehicle);
        this.attacker = attacker;
    }

    /** The damaging entity, or null. */
    public Entity getAttacker() {
        return attacker;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
