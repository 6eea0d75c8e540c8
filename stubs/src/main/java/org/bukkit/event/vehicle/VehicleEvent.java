// Stand-in for the Paper API type org.bukkit.event.vehicle.VehicleEvent: only the members this project calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** An event about a vehicle (boat, minecart). */
public abstract class VehicleEvent extends Event {
    protected Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() {
        return vehicle;
    }
}
