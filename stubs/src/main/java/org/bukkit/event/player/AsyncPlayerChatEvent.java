// Stand-in for the Bukkit API (org.bukkit.event.player.AsyncPlayerChatEvent): only what the plug-in calls.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player sent a chat message; cancelling it keeps it from everyone. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private boolean cancelled;
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who, async);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The format with %1$s for the player's display name and %2$s for the message. */
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        // Unlike Bukkit, which tries the format with String.format and throws on a null or
        // malformed one, this stub stores any string unchecked.
        this.format = format;
    }

    public Set<Player> getRecipients() {
        return recipients;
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
