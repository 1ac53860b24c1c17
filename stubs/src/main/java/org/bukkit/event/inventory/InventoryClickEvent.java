// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicked a slot of an open view (raw slot numbering, see InventoryView). */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;
    private boolean cancelled;

    /** {@code hotbarKey} is the number key pressed (0 to 8) for NUMBER_KEY clicks, else -1. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot inside the clicked inventory. */
    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    /** The inventory the clicked slot belongs to, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        getView().setItem(rawSlot, item);
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
