// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBucketEmptyEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/** A player empties a bucket; the liquid goes to the clicked block's neighbour on the clicked face. */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    public PlayerBucketEmptyEvent(Player who, Block blockClicked, BlockFace blockFace, Material bucket) {
        super(who, blockClicked, blockFace, bucket);
    }
}
