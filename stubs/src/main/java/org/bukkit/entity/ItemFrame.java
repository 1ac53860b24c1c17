// Stand-in for the Bukkit API (org.bukkit.entity.ItemFrame): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An item frame. */
public class ItemFrame extends Hanging {

    public ItemFrame(EntityType type, Location location) {
        super(type, location);
    }

    public ItemFrame(Location location) {
        this(EntityType.ITEM_FRAME, location);
    }
}
