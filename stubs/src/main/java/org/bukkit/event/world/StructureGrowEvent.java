// Stand-in for the Bukkit API (org.bukkit.event.world.StructureGrowEvent): only what the plug-in calls.
package org.bukkit.event.world;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A tree or huge mushroom grows from a sapling or mushroom. */
public class StructureGrowEvent extends Event implements Cancellable {

    private final Location location;
    private final TreeType species;
    private boolean cancelled;

    public StructureGrowEvent(Location location, TreeType species) {
        this.location = location;
        this.species = species;
    }

    /** Where the structure grows (the sapling's location). */
    public Location getLocation() {
        return location;
    }

    public TreeType getSpecies() {
        return species;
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
