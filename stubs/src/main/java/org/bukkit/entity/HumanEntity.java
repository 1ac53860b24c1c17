// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human with an inventory and an open view. Without an opened inventory the view shows the
 * player's own crafting grid above the player's inventory.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView =
            new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, "Crafting"), inventory, this, "Crafting");
    private InventoryView openView;
    private boolean closing;

    protected HumanEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open view; the player's own view when no inventory is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    /**
     * Opens the inventory above the player's own. An inventory that was open is closed first, which
     * fires an InventoryCloseEvent for it.
     */
    public InventoryView openInventory(Inventory top) {
        if (openView != null && !closing) {
            closeInventory();
        }
        // The open always succeeds here and no InventoryOpenEvent is fired, unlike Bukkit, where a
        // cancelled InventoryOpenEvent leaves the old view and makes openInventory return null.
        openView = new InventoryView(top, inventory, this, top.getTitle());
        return openView;
    }

    /**
     * Closes the open inventory, firing an InventoryCloseEvent while it is still the open view. A
     * handler may open another inventory, which then stays open.
     */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        closing = true;
        try {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (openView == view) {
            openView = null;
        }
    }
}
