// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerHarvestBlockEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player harvests a block without breaking it (berries, honey, ...). */
public class PlayerHarvestBlockEvent extends PlayerEvent implements Cancellable {

    private final Block harvestedBlock;
    private boolean cancelled;

    public PlayerHarvestBlockEvent(Player player, Block harvestedBlock) {
        super(player);
        this.harvestedBlock = harvestedBlock;
    }

    public Block getHarvestedBlock() {
        return harvestedBlock;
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
