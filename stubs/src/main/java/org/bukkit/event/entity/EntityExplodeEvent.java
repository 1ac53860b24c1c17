// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityExplodeEvent): only what the plug-in calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity explodes; listeners may remove blocks from the blast. */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private final List<Block> blocks;
    private boolean cancelled;

    /** @param blocks the blocks the blast would destroy (copied into a mutable list) */
    public EntityExplodeEvent(Entity what, List<Block> blocks) {
        super(what);
        this.blocks = new ArrayList<>(blocks);
    }

    /** The blocks that will be destroyed; mutable. */
    public List<Block> blockList() {
        return blocks;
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
