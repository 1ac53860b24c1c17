// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): only what the plug-in calls.
package org.bukkit.event.inventory;

/** Kinds of inventories with their default size and title. */
public enum InventoryType {
    CHEST(27, "Chest"),
    DISPENSER(9, "Dispenser"),
    DROPPER(9, "Dropper"),
    FURNACE(3, "Furnace"),
    BLAST_FURNACE(3, "Blast Furnace"),
    SMOKER(3, "Smoker"),
    WORKBENCH(10, "Crafting"),
    CRAFTING(5, "Crafting"),
    BREWING(5, "Brewing"),
    /**
     * Bukkit sizes PLAYER at 41, counting armor and offhand slots; this stub says 36.
     */
    PLAYER(36, "Player"),
    HOPPER(5, "Item Hopper"),
    BARREL(27, "Barrel"),
    SHULKER_BOX(27, "Shulker Box"),
    ENDER_CHEST(27, "Ender Chest"),
    ANVIL(3, "Repairing"),
    LECTERN(1, "Lectern");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }
}
