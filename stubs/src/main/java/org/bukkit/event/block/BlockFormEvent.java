// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFormEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/**
 * A block forms by world conditions (snow, ice). The real class extends BlockGrowEvent but has
 * its own handler list, so grow listeners never see it; the stand-in's PluginManager dispatches
 * by superclass, therefore this one extends BlockEvent directly.
 */
public class BlockFormEvent extends BlockEvent implements Cancellable {

    private final BlockState newState;
    private boolean cancelled;

    /** @param newState the state the block will have once formed */
    public BlockFormEvent(Block block, BlockState newState) {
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
