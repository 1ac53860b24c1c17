// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a player sees: a top inventory and the player's own inventory below it. Raw slots count the
 * top slots first, then the player's 27 storage slots (inventory slots 9 to 35), then the hotbar (0 to 8).
 */
public class InventoryView {

    /** The raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public InventoryType getType() {
        return top.getType();
    }

    /** Top slots plus the player's 36 slots. */
    public int countSlots() {
        return top.getSize() + bottom.getSize();
    }

    /** The inventory a raw slot belongs to, or null for a slot outside the window. */
    public Inventory getInventory(int rawSlot) {
        // Any out-of-range slot gives null here; Bukkit gives null only for OUTSIDE and -1 and
        // throws IllegalArgumentException otherwise.
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside the inventory the raw slot belongs to. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        // The first 27 bottom slots are the storage rows (9 to 35), the last 9 the hotbar (0 to 8).
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        // A slot outside the window drops the item silently here, while Bukkit drops a non-null
        // item in the world at the player.
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        this.cursor = item;
    }

    public void close() {
        player.closeInventory();
    }
}
