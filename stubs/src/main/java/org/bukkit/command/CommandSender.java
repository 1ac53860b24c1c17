// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): only what the plug-in calls.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;

/** Anything that can run commands and receive messages: players, other entities, the console. */
public interface CommandSender {

    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    String getName();

    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);

    Server getServer();

    /** Sends BungeeCord chat components. */
    Spigot spigot();

    /** Component messages; this base form supports none, senders that can show them override it. */
    class Spigot {

        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
