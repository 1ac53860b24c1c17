// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.events.PreventPvPEvent): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired when GriefPrevention is about to stop PvP in a claim; cancelling it lets the fight go on. */
public class PreventPvPEvent extends Event implements Cancellable {
    private final Claim claim;
    private final Player attacker;
    private final Entity defender;
    private boolean cancelled;

    public PreventPvPEvent(Claim claim, Player attacker, Entity defender) {
        this.claim = claim;
        this.attacker = attacker;
        this.defender = defender;
    }

    public Claim getClaim() {
        return claim;
    }

    public Player getAttacker() {
        return attacker;
    }

    public Entity getDefender() {
        return defender;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
