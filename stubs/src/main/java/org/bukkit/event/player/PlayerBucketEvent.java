// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBucketEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Base of the bucket fill and empty events. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private boolean cancelled;

    /**
     * @param blockClicked the block the player clicked
     * @param blockFace the face clicked
     * @param bucket the bucket in the player's hand (e.g. WATER_BUCKET, BUCKET)
     */
    protected PlayerBucketEvent(Player who, Block blockClicked, BlockFace blockFace, Material bucket) {
        super(who);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public Material getBucket() {
        return bucket;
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
