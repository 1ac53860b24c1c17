// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): only the static unregister calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Removes registered handlers. */
public final class HandlerList {

    private HandlerList() {
    }

    /** Removes every handler of this listener. */
    public static void unregisterAll(Listener listener) {
        // Before a server is set this does nothing, unlike Bukkit, whose static handler lists need
        // no server.
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().unregister(listener);
        }
    }

    /** Removes every handler the plug-in registered. */
    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().unregister(plugin);
        }
    }
}
