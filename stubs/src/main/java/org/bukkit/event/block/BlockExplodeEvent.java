// Stand-in for the Bukkit API (org.bukkit.event.block.BlockExplodeEvent): only what the plug-in calls.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block (bed, respawn anchor) explodes; listeners may remove blocks from the blast. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private boolean cancelled;

    /** @param blocks the blocks the blast would destroy (copied into a mutable list) */
    public BlockExplodeEvent(Block what, List<Block> blocks) {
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
