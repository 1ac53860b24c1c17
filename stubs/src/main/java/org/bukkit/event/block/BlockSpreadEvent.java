// Stand-in for the Bukkit API (org.bukkit.event.block.BlockSpreadEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/**
 * A block spreads from a source (fire, grass, vines, ...). The real class extends BlockFormEvent
 * but has its own handler list, so form listeners never see it; the stand-in's PluginManager
 * dispatches by superclass, therefore this one extends BlockEvent directly.
 */
public class BlockSpreadEvent extends BlockEvent implements Cancellable {

    private final Block source;
    private final BlockState newState;
    private boolean cancelled;

    /**
     * @param block the block that changes
     * @param source the block it spreads from
     * @param newState the state the block will have
     */
    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block);
        this.source = source;
        this.newState = newState;
    }

    public Block getSource() {
        return source;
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
