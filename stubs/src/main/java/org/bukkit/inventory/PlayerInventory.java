// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A player's 36 storage slots; slots 0 to 8 are the hotbar. There is no off hand or armour. */
public class PlayerInventory extends Inventory {

    private final HumanEntity owner;
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(null, InventoryType.PLAYER, 36, InventoryType.PLAYER.getDefaultTitle());
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    /** The stack in the held hotbar slot; an air stack when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    /** The stand-in has no off hand: always an air stack. */
    public ItemStack getItemInOffHand() {
        return new ItemStack(Material.AIR);
    }
}
