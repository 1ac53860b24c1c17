// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder): only what the plug-in calls.
package org.bukkit.inventory;

/** Something that owns an inventory (a player, a container block, a plug-in's menu). */
public interface InventoryHolder {

    Inventory getInventory();
}
