// Stand-in for the Bukkit API (org.bukkit.event.block.BlockGrowEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block grows (crops, cactus, sugar cane, ...). */
public class BlockGrowEvent extends BlockEvent implements Cancellable {

    private final BlockState newState;
    private boolean cancelled;

    /** @param newState the state the block will have after growing */
    public BlockGrowEvent(Block block, BlockState newState) {
        super(block);
        this.newState = newState;
    }

    public BlockState getNewState() {
        return newState;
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
