// Stand-in for the Bukkit API (org.bukkit.plugin.RegisteredServiceProvider): only what the plug-ins call.
package org.bukkit.plugin;

/** One provider registered for a service, with the plug-in that registered it and its priority. */
public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {

    /**
     * Bukkit's getService, getPlugin and getPriority getters are absent here.
     */
    public T getProvider() {
        return provider;
    }
}
