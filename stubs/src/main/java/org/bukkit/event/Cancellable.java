// Stand-in for the Bukkit API (org.bukkit.event.Cancellable): only what the plug-in calls.
package org.bukkit.event;

/** An event whose action can be stopped. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
