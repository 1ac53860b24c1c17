// Stand-in for the Bukkit API (org.bukkit.block.Container): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A snapshot of a container block (chest, barrel, shulker box, furnace, hopper, ...). */
public class Container extends TileState implements InventoryHolder {

    Container(Block block) {
        super(block);
    }

    /** The block's live inventory. */
    @Override
    public Inventory getInventory() {
        return getBlock().inventory();
    }
}
