// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFromToEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A liquid flows (or a dragon egg teleports) from the event's block to another block. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {

    private final Block to;
    private boolean cancelled;

    /**
     * @param block the flowing block
     * @param toBlock the block it flows into
     */
    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.to = toBlock;
    }

    public Block getToBlock() {
        // A null toBlock stays null here; Bukkit instead derives it from the block and face.
        return to;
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
