// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerPortalEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A player enters a portal. Teleport listeners see it too (the stand-in dispatches by
 * superclass); its portal causes are not ones they act on.
 */
public class PlayerPortalEvent extends PlayerTeleportEvent {

    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to, cause);
    }
}
