// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityChangeBlockEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity changes a block (trampling, enderman pick-up, silverfish, ...). */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public EntityChangeBlockEvent(Entity what, Block block) {
        super(what);
        this.block = block;
    }

    /** The block being changed. */
    public Block getBlock() {
        return block;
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
