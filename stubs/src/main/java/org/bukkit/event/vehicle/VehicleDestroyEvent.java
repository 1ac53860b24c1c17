// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleDestroyEvent): only what the plug-in calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/** A vehicle is destroyed. */
public class VehicleDestroyEvent extends VehicleEvent implements Cancellable {

    private final Entity attacker;
    private boolean cancelled;

    /** @param attacker the destroying entity, null when none */
    public VehicleDestroyEvent(Vehicle vehicle, Entity attacker) {
        super(vehicle);
        this.attacker = attacker;
    }

    /** The destroying entity, or null. */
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
