package codes.castled.gpexpansion;

import codes.castled.gpexpansion.command.ClaimCommand;
import codes.castled.gpexpansion.config.ConfigManager;
import codes.castled.gpexpansion.config.Messages;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: creates its parts, registers their listeners and commands, and saves their
 * data when the server stops.
 */
public final class GPExpansionPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private Messages messages;
    private ClaimCommand claimCommand;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        messages = new Messages(this);

        claimCommand = new ClaimCommand(this);
        getCommand("claim").setExecutor(claimCommand);
    }

    @Override
    public void onDisable() {
    }

    /** Logs the message only when debug is on in config.yml. */
    public void debug(String message) {
        if (configManager != null && configManager.isDebug()) {
            getLogger().info("[debug] " + message);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public Messages getMessages() {
        return messages;
    }

    public ClaimCommand getClaimCommand() {
        return claimCommand;
    }
}
