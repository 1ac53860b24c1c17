package codes.castled.gpexpansion.config;

import codes.castled.gpexpansion.GPExpansionPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the plug-in's settings from config.yml in its data folder; the file is written from the
 * jar's default on first start.
 */
public final class ConfigManager {

    private final GPExpansionPlugin plugin;

    public ConfigManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public boolean isDebug() {
        return getConfig().getBoolean("debug", false);
    }

    public boolean isDynmapIntegrationEnabled() {
        return getConfig().getBoolean("integrations.dynmap.enabled", true);
    }

    public boolean isBlueMapIntegrationEnabled() {
        return getConfig().getBoolean("integrations.bluemap.enabled", true);
    }

    public int getDynmapUpdateIntervalSeconds() {
        return getConfig().getInt("integrations.dynmap.update-interval-seconds", 30);
    }

    public int getBlueMapUpdateIntervalSeconds() {
        return getConfig().getInt("integrations.bluemap.update-interval-seconds", 30);
    }
}
