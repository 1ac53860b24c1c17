// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    /** The last known name, or null for a player the server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();

    /** Whether the player had joined before (false during the first session). */
    boolean hasPlayedBefore();

    boolean isOp();

    void setOp(boolean op);
}
