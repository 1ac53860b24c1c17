// Stand-in for the Bukkit API (org.bukkit.event.Listener): only what the plug-in calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
