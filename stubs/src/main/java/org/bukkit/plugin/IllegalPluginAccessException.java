// Stand-in for the Bukkit API (org.bukkit.plugin.IllegalPluginAccessException): only what the stand-in server needs.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in registers listeners or schedules tasks. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
