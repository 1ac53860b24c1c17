// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority): only what the plug-ins call.
package org.bukkit.plugin;

/** The rank of a service provider: the highest registered one serves. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
