// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleEvent): only what the plug-in calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** Base of the vehicle (minecart, boat) events. */
public abstract class VehicleEvent extends Event {

    private final Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
