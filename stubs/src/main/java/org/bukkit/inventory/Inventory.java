// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/**
 * A fixed number of slots. Items are copied when they are put in; getItem returns the stored
 * stack itself, so changing its amount changes the inventory.
 */
public class Inventory implements Iterable<ItemStack> {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (size < 0) {
            throw new IllegalArgumentException("Inventory size must not be negative: " + size);
        }
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryType getType() {
        return type;
    }

    /** The title shown in a view of this inventory. */
    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The location of the block holding this inventory, or null. */
    public Location getLocation() {
        // Always null in this stub; Bukkit gives the holding block's location for a block
        // inventory.
        return null;
    }

    /** The stack in the slot, or null when it is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Puts a copy of the item in the slot; null or air empties it. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** The slots; empty ones are null. */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Too many items: " + items.length + " for " + slots.length + " slots");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    public void clear(int index) {
        slots[index] = null;
    }

    public boolean isEmpty() {
        return Arrays.stream(slots).allMatch(Objects::isNull);
    }

    /** The first empty slot, or -1. */
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Material material) {
        return Arrays.stream(slots).anyMatch(s -> s != null && s.getType() == material);
    }

    /**
     * Adds the items, topping up similar stacks first and then filling empty slots. Returns what did
     * not fit, keyed by the index of the argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here, while Bukkit's addItem throws IllegalArgumentException
            // for a null element.
            if (item == null || item.getType().isAir()) {
                continue;
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int moved = Math.min(remaining, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    remaining -= moved;
                }
            }
            while (remaining > 0) {
                int empty = firstEmpty();
                if (empty < 0) {
                    break;
                }
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(remaining, max));
                slots[empty] = stack;
                remaining -= stack.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Whether stacks similar to the item hold at least the amount in all. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        return Arrays.stream(slots).filter(s -> s != null && s.isSimilar(item)).mapToInt(ItemStack::getAmount).sum()
                >= amount;
    }

    /** Takes the items from similar stacks. Returns what was not there, keyed by the index of the argument. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> missing = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int taken = Math.min(remaining, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    remaining -= taken;
                    if (slots[s].getAmount() == 0) {
                        slots[s] = null;
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                missing.put(i, rest);
            }
        }
        return missing;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }

    @Override
    public String toString() {
        return "Inventory{" + type + ", " + slots.length + " slots, title=" + title + "}";
    }
}
