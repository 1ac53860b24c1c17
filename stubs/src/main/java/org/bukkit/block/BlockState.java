// Stand-in for the Bukkit API (org.bukkit.block.BlockState): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block; changes reach the world only through {@link #update}. */
public class BlockState {

    private final Block block;
    private BlockData blockData;

    BlockState(Block block) {
        this.block = block;
        this.blockData = block.getBlockData();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return blockData.getMaterial();
    }

    public void setType(Material type) {
        if (type != getType()) {
            blockData = type.createBlockData();
        }
    }

    public BlockData getBlockData() {
        return blockData.clone();
    }

    public void setBlockData(BlockData data) {
        this.blockData = data.clone();
    }

    public World getWorld() {
        return block.getWorld();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public boolean update() {
        return update(false, true);
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    /**
     * Writes the snapshot to the block. When the block's type changed since the snapshot, nothing is
     * written unless {@code force}, which sets the type back. Returns whether it was written.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        // applyPhysics is passed on to Block.setType, which ignores it, so unlike Bukkit no
        // physics runs.
        if (block.getType() != getType()) {
            if (!force) {
                return false;
            }
            block.setType(getType(), applyPhysics);
        }
        block.setBlockData(blockData);
        applyTo(block);
        return true;
    }

    /** Writes the tile data of the snapshot to the block. */
    void applyTo(Block target) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getType() + " at " + getX() + " " + getY() + " " + getZ() + "}";
    }
}
