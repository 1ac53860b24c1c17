// Stand-in for the Bukkit API (org.bukkit.event.weather.LightningStrikeEvent): only what the plug-in calls.
package org.bukkit.event.weather;

import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Lightning strikes. */
public class LightningStrikeEvent extends Event implements Cancellable {

    private final LightningStrike bolt;
    private final Cause cause;
    private boolean cancelled;

    /**
     * Unlike Bukkit, whose event extends WeatherEvent and also takes a World, this stub carries no
     * world.
     */
    public LightningStrikeEvent(LightningStrike bolt, Cause cause) {
        this.bolt = bolt;
        this.cause = cause;
    }

    /** The bolt. */
    public LightningStrike getLightning() {
        return bolt;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /** What made the lightning strike. */
    public enum Cause {
        COMMAND,
        CUSTOM,
        SPAWNER,
        TRIDENT,
        TRAP,
        WEATHER,
        ENCHANTMENT,
        UNKNOWN
    }
}
