// Stand-in for the Bukkit API (org.bukkit.inventory.EquipmentSlot): only what the plug-in calls.
package org.bukkit.inventory;

/** Equipment slots; HAND and OFF_HAND tell which hand an interaction came from. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
