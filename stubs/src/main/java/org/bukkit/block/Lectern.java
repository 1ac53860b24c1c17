// Stand-in for the Bukkit API (org.bukkit.block.Lectern): only what the plug-in calls.
package org.bukkit.block;

/** A snapshot of a lectern. */
public class Lectern extends TileState {

    /**
     * This snapshot holds no book inventory, unlike Bukkit's Lectern.
     */
    Lectern(Block block) {
        super(block);
    }
}
