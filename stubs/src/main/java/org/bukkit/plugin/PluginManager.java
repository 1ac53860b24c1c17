// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): only what the plug-in calls.
// registered for its class or any superclass.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;

/**
 * Plug-ins, their event handlers and the registered permissions. The handlers are kept here (there
 * are no per-event handler lists); an event goes to the handlers registered for its class or any
 * superclass of it.
 */
public class PluginManager {

    /** One registered handler. */
    private record Registration(Class<? extends Event> eventClass, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled, long order) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private long nextOrder;

    public PluginManager(Server server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- plug-ins

    /** Stand-in server: adds a loaded plug-in under its name. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    /**
     * Registers the plug-in's plugin.yml permissions, calls onEnable and fires a PluginEnableEvent.
     * An exception in onEnable is logged and the plug-in disabled again.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        for (Permission permission : plugin.getDescription().getPermissions()) {
            if (getPermission(permission.getName()) == null) {
                // A name that is already taken is skipped silently here; Bukkit's server logs a
                // warning for it.
                addPermission(permission);
            }
        }
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks, removes its services and handlers. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            // Bukkit fires a PluginDisableEvent while disabling; this stub fires none.
            server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getDescription().getFullName(), ex);
            }
        }
        // Bukkit runs this cleanup only for a plug-in that is enabled; the stub cancels tasks and
        // removes services and handlers in every case.
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin);
    }

    // ---------------------------------------------------------------- events

    /**
     * Registers every method of the listener annotated with {@link EventHandler} that takes one event
     * parameter (public ones, inherited or not, and the class's own non-public ones).
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        requireEnabled(plugin, "listener");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            EventExecutor executor = (l, event) -> {
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            add(new Registration(eventClass, listener, handler.priority(), executor, plugin,
                    handler.ignoreCancelled(), 0));
        }
    }

    /** Registers one executor for an event class. */
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        requireEnabled(plugin, "listener");
        // Bukkit refuses an event class that has no static getHandlerList with an
        // IllegalPluginAccessException; the stub registers any event class.
        add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled, 0));
    }

    private synchronized void add(Registration registration) {
        registrations.add(new Registration(registration.eventClass(), registration.listener(),
                registration.priority(), registration.executor(), registration.plugin(),
                registration.ignoreCancelled(), nextOrder++));
    }

    private void requireEnabled(Plugin plugin, String what) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + what + " while not enabled");
        }
    }

    /** Removes every handler of the listener. */
    public synchronized void unregister(Listener listener) {
        registrations.removeIf(r -> r.listener() == listener);
    }

    /** Removes every handler the plug-in registered. */
    public synchronized void unregister(Plugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    /**
     * Runs the handlers registered for the event's class or a superclass of it, LOWEST to MONITOR and
     * in registration order within a priority. Handlers with ignoreCancelled skip cancelled events.
     * An exception in a handler is logged and the next handler runs.
     */
    public void callEvent(Event event) {
        List<Registration> matching;
        // Bukkit throws IllegalStateException when a synchronous event is called off the main
        // thread or an asynchronous one on it; this stub calls handlers from any thread.
        synchronized (this) {
            matching = registrations.stream()
                    .filter(r -> r.eventClass().isInstance(event))
                    .sorted(Comparator.comparing(Registration::priority).thenComparingLong(Registration::order))
                    .toList();
        }
        for (Registration r : matching) {
            if (!r.plugin().isEnabled()) {
                continue;
            }
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.executor().execute(r.listener(), event);
            } catch (EventException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getDescription().getFullName(), cause);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getDescription().getFullName(), t);
            }
        }
    }

    // ---------------------------------------------------------------- permissions

    /** Registers a permission; a name that is already registered is an IllegalArgumentException. */
    public synchronized void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        // Bukkit also works out the permission's default here and adds it to the sets of default
        // permissions for ops and non-ops; the stub only stores it.
        permissions.put(name, permission);
    }

    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    public synchronized Collection<Permission> getPermissions() {
        return new ArrayList<>(permissions.values());
    }
}
