// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.ServerLog;

/**
 * A plug-in. Only the stand-in server creates plug-ins ({@link #create}); the constructor picks up the
 * server, description and data folder the server prepared, as Bukkit's plug-in class loader does.
 */
public abstract class JavaPlugin implements Plugin {

    private record Init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
    }

    private static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final File configFile;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration newConfig;

    protected JavaPlugin() {
        Init init = PENDING.get();
        // Bukkit also throws IllegalStateException, but only when the class was not loaded by its
        // plug-in class loader.
        if (init == null) {
            throw new IllegalStateException(getClass().getName() + " must be created by the stand-in server");
        }
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.classLoader = init.loader();
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = ServerLog.create(init.server(), description.getName());
    }

    /** Stand-in server: creates the plug-in's main class with this server, description and data folder. */
    public static <T extends JavaPlugin> T create(Class<T> mainClass, Server server, PluginDescriptionFile description,
                                                  File dataFolder, ClassLoader loader)
            throws ReflectiveOperationException {
        PENDING.set(new Init(server, description, dataFolder, loader));
        try {
            return mainClass.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** The loaded plug-in whose main class is {@code clazz}. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Only an exact main-class match is found here, while Bukkit's getPlugin also accepts
            // a class the main class extends.
            if (plugin.getClass() == clazz) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " is not a loaded plugin");
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Stand-in server: enables (onEnable) or disables (onDisable) the plug-in. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** config.yml from the data folder, with the config.yml inside the plug-in as defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a resource of the plug-in into the data folder. An existing file is kept (with a warning)
     * unless {@code replace}; a missing resource is an IllegalArgumentException.
     */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        }
        File outFile = new File(dataFolder, path);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A resource inside the plug-in (its jar, or its class path folder in tests), or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            // There is no null check here, whereas Bukkit throws IllegalArgumentException for a
            // null filename.
            URL url = classLoader instanceof URLClassLoader own ? own.findResource(filename)
                    : classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** The command of this name (or alias) declared by this plug-in, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(description.getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
