// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.events.ClaimDeletedEvent): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;
import org.bukkit.event.Event;

/** Fired after a claim (or subdivision) has been removed from the data store. */
public class ClaimDeletedEvent extends Event {
    private final Claim claim;

    public ClaimDeletedEvent(Claim claim) {
        this.claim = claim;
    }

    public Claim getClaim() {
        return claim;
    }
}
