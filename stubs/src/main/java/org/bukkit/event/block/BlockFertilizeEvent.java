// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFertilizeEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A block is fertilized (bone meal), by a player or by a dispenser. */
public class BlockFertilizeEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private boolean cancelled;

    /** @param player the fertilizing player, null when none (e.g. a dispenser) */
    public BlockFertilizeEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    /** The fertilizing player, or null. */
    public Player getPlayer() {
        return player;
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
