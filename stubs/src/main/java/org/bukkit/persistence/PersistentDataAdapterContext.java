// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataAdapterContext): only what the plug-in calls.
package org.bukkit.persistence;

/** Creates new, empty containers. */
public class PersistentDataAdapterContext {

    public PersistentDataContainer newPersistentDataContainer() {
        return new PersistentDataContainer();
    }
}
