// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving; the quit message is shown to everyone unless it is set to null. */
public class PlayerQuitEvent extends PlayerEvent {

    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }

    public void setQuitMessage(String quitMessage) {
        this.quitMessage = quitMessage;
    }
}
