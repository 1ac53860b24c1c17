// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager): only what the plug-ins call.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/** Services that plug-ins provide to each other (e.g. Vault's economy), by service class. */
public class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit.
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** The provider of the service with the highest priority (the first registered among equals), or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> p : providers) {
            if (p.service() == service && (best == null || p.priority().compareTo(best.priority()) > 0)) {
                best = (RegisteredServiceProvider<T>) p;
            }
        }
        return best;
    }

    /** Removes every provider the plug-in registered (done when it is disabled). */
    public synchronized void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired here, unlike Bukkit.
        providers.removeIf(p -> p.plugin() == plugin);
    }
}
