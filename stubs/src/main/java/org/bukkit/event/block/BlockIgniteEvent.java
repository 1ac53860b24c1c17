// Stand-in for the Bukkit API (org.bukkit.event.block.BlockIgniteEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A block is set on fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private boolean cancelled;

    /** @param ignitingEntity the entity that lit the fire, null when none */
    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() {
        return cause;
    }

    /** The igniting player, null when the fire was not lit by a player. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player player ? player : null;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /** What lit the fire. */
    public enum IgniteCause {
        LAVA,
        FLINT_AND_STEEL,
        SPREAD,
        LIGHTNING,
        FIREBALL,
        ENDER_CRYSTAL,
        EXPLOSION,
        ARROW
    }
}
