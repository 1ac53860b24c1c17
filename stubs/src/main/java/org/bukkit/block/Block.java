// Stand-in for the Bukkit API (org.bukkit.block.Block): only what the plug-in calls.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.SignSide;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A block of a world. Signs (materials ending in _SIGN), containers (chests, barrels, shulker boxes,
 * furnaces, hoppers, dispensers, droppers, brewing stands) and lecterns keep tile data; getState()
 * returns a snapshot of it that {@link BlockState#update()} writes back.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private int age;
    PersistentDataContainer data;
    SignSide front;
    SignSide back;
    boolean waxed;
    private Inventory inventory;

    /** Blocks are made by {@link World#getBlockAt}. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isAir();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * Changes the block's type. A new type starts with fresh data (empty sign, empty container);
     * setting the type the block already has changes nothing.
     */
    public void setType(Material newType, boolean applyPhysics) {
        // applyPhysics is ignored and no neighbouring blocks update, unlike Bukkit, where true
        // triggers physics on them.
        Objects.requireNonNull(newType, "type");
        if (newType == type) {
            return;
        }
        type = newType;
        age = 0;
        boolean sign = isSign(newType);
        InventoryType containerType = containerType(newType);
        data = sign || containerType != null || newType == Material.LECTERN ? new PersistentDataContainer() : null;
        front = sign ? new SignSide() : null;
        back = sign ? new SignSide() : null;
        waxed = false;
        inventory = containerType == null ? null : new BlockInventory(containerType);
    }

    /** The block data: an {@link Ageable} with the current age for blocks that grow. */
    public BlockData getBlockData() {
        // Only the age is kept; other block properties such as facing or waterlogging are not
        // stored, unlike Bukkit.
        BlockData blockData = type.createBlockData();
        if (blockData instanceof Ageable ageable) {
            ageable.setAge(Math.min(age, ageable.getMaximumAge()));
        }
        return blockData;
    }

    public void setBlockData(BlockData blockData) {
        setType(blockData.getMaterial());
        age = blockData instanceof Ageable ageable ? ageable.getAge() : 0;
    }

    /** A fresh snapshot: a {@link Sign}, {@link Container}, {@link Lectern} or plain {@link BlockState}. */
    public BlockState getState() {
        if (isSign(type)) {
            return new Sign(this);
        }
        if (containerType(type) != null) {
            return new Container(this);
        }
        if (type == Material.LECTERN) {
            return new Lectern(this);
        }
        // Other tile blocks, such as beacons or banners, get a plain BlockState here, where Bukkit
        // returns their own tile state types.
        return new BlockState(this);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    /** The live inventory of a container block, or null. */
    Inventory inventory() {
        return inventory;
    }

    static boolean isSign(Material material) {
        return material.name().endsWith("_SIGN");
    }

    static InventoryType containerType(Material material) {
        String name = material.name();
        if (name.endsWith("SHULKER_BOX")) {
            return InventoryType.SHULKER_BOX;
        }
        return switch (material) {
            // Chests side by side never join into a double chest here; in Bukkit the holder is
            // then a DoubleChest spanning both chests.
            case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case HOPPER -> InventoryType.HOPPER;
            case DISPENSER -> InventoryType.DISPENSER;
            case DROPPER -> InventoryType.DROPPER;
            case FURNACE -> InventoryType.FURNACE;
            case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
            case SMOKER -> InventoryType.SMOKER;
            case BREWING_STAND -> InventoryType.BREWING;
            default -> null;
        };
    }

    /** A container's inventory: its holder is a fresh snapshot of the block. */
    private final class BlockInventory extends Inventory {

        BlockInventory(InventoryType type) {
            super(null, type, type.getDefaultSize(), type.getDefaultTitle());
        }

        @Override
        public InventoryHolder getHolder() {
            return getState() instanceof Container container ? container : null;
        }

        @Override
        public Location getLocation() {
            return Block.this.getLocation();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world == null ? null : world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + (world == null ? null : world.getName()) + " " + x + " " + y + " " + z + " " + type + "}";
    }
}
