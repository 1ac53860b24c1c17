// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): only what the plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** The data of a block beyond its type; see {@link Material#createBlockData()}. */
public class BlockData implements Cloneable {

    private final Material material;

    /**
     * This holds only the material; Bukkit's block data also carries properties such as facing or
     * waterlogging.
     */
    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((BlockData) o).material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + material + "}";
    }
}
