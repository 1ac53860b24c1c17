// Stand-in for the Bukkit API (org.bukkit.event.block.CauldronLevelChangeEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** The level of a cauldron changes. */
public class CauldronLevelChangeEvent extends BlockEvent implements Cancellable {

    private final Entity entity;
    private boolean cancelled;

    /** @param entity the entity causing the change, null when none */
    public CauldronLevelChangeEvent(Block block, Entity entity) {
        super(block);
        this.entity = entity;
    }

    /** The entity causing the change, or null. */
    public Entity getEntity() {
        return entity;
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
