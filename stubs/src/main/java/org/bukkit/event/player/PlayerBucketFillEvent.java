// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBucketFillEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/** A player fills a bucket from the clicked block. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    public PlayerBucketFillEvent(Player who, Block blockClicked, BlockFace blockFace, Material bucket) {
        super(who, blockClicked, blockFace, bucket);
    }
}
