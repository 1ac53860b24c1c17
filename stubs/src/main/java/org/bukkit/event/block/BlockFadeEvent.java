// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFadeEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block fades, melts or dries out (ice, snow, coral, farmland, fire). */
public class BlockFadeEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockFadeEvent(Block block) {
        super(block);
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
