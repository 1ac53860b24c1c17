// Stand-in for the Bukkit API (org.bukkit.event.EventPriority): only what the plug-in calls.
package org.bukkit.event;

/** Order in which handlers run: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
