// Stand-in for the Bukkit API (org.bukkit.block.TileState): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

/** A snapshot of a block with a tile entity, holding a copy of its persistent data. */
public class TileState extends BlockState {

    private final PersistentDataContainer data = new PersistentDataContainer();

    TileState(Block block) {
        super(block);
        if (block.data != null) {
            block.data.copyTo(data, true);
        }
    }

    /** The snapshot's container; written to the block by update(). */
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    void applyTo(Block target) {
        PersistentDataContainer copy = new PersistentDataContainer();
        data.copyTo(copy, true);
        target.data = copy;
    }
}
