// Stand-in for the Bukkit API (org.bukkit.Server): the stand-in server itself, driven by a console or a test.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Permissions;
import standin.ServerLog;
import standin.Text;

/**
 * The stand-in server: one world "world" (more with {@link #addWorld}), players that join and quit,
 * plug-ins loaded from plugin.yml or enabled as stand-ins, commands, and a scheduler that only moves
 * when ticked. Everything runs on the thread that started it. Output (player messages, logs) goes to
 * {@link #setOutput the output stream}, System.out by default.
 */
public class Server {

    private final File serverFolder;
    private final Logger logger;
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<URLClassLoader> jarLoaders = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleSender();
    private final Thread mainThread = Thread.currentThread();
    private volatile PrintStream out = System.out;
    private boolean running = true;

    private Server(File serverFolder) {
        this.serverFolder = serverFolder;
        this.logger = ServerLog.create(this, "Server");
        this.pluginManager = new PluginManager(this);
        this.scheduler = new BukkitScheduler(logger);
    }

    /**
     * Starts a server in the folder (plug-in data goes to {@code <folder>/plugins/<name>}) with the world
     * "world", and installs it in {@link Bukkit}. A server that is still running is shut down first.
     */
    public static synchronized Server start(File serverFolder) {
        Server previous = Bukkit.getServer();
        if (previous != null) {
            previous.shutdown();
        }
        Server server = new Server(serverFolder);
        Bukkit.setServer(server);
        server.addWorld("world");
        return server;
    }

    // ------------------------------------------------------------------ output

    public void setOutput(PrintStream out) {
        this.out = Objects.requireNonNull(out);
    }

    public PrintStream getOutput() {
        return out;
    }

    /** Prints one line on the server's output. */
    public void println(String line) {
        PrintStream stream = out;
        synchronized (stream) {
            stream.println(line);
            stream.flush();
        }
    }

    public void printStackTrace(Throwable thrown) {
        StringWriter text = new StringWriter();
        thrown.printStackTrace(new PrintWriter(text));
        for (String line : text.toString().split("\r?\n")) {
            println(line);
        }
    }

    // ------------------------------------------------------------------ plug-ins

    /**
     * Enables a stand-in plug-in (one without plugin.yml) under the name, with the given commands.
     * Its data folder is {@code plugins/<name>}.
     */
    public <T extends JavaPlugin> T enableStandIn(Class<T> mainClass, String name, String... commandNames) {
        PluginDescriptionFile description = new PluginDescriptionFile(name, "1.0.0-standin", mainClass.getName());
        T plugin;
        try {
            plugin = JavaPlugin.create(mainClass, this, description, new File(getPluginsFolder(), name),
                    mainClass.getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create stand-in " + name, e);
        }
        pluginManager.addPlugin(plugin);
        for (String commandName : commandNames) {
            register(name, new PluginCommand(commandName, plugin));
        }
        logger.info("Loading " + description.getFullName());
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /**
     * Loads and enables the plug-in whose plugin.yml the class loader holds (a jar's loader, or the
     * test class path). Returns null when it cannot be loaded (the reason is logged).
     */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader own ? own.findResource("plugin.yml")
                : loader.getResource("plugin.yml");
        if (url == null) {
            logger.severe("No plugin.yml in " + loader);
            return null;
        }
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        } catch (IOException | IllegalArgumentException e) {
            logger.log(Level.SEVERE, "Could not load plugin.yml from " + url, e);
            return null;
        }
        if (pluginManager.getPlugin(description.getName()) != null) {
            logger.severe("Could not load " + description.getFullName() + ": a plugin of that name is loaded");
            return null;
        }
        // Each dependency must already be enabled when this is called; a real server sorts
        // plug-ins so that dependencies load first, while here the caller has to load them in
        // order.
        List<String> missing = description.getDepend().stream().filter(d -> !pluginManager.isPluginEnabled(d)).toList();
        if (!missing.isEmpty()) {
            logger.severe("Could not load " + description.getFullName() + ": Unknown/missing dependency plugins: "
                    + missing);
            return null;
        }
        JavaPlugin plugin;
        try {
            Class<? extends JavaPlugin> mainClass =
                    Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            plugin = JavaPlugin.create(mainClass, this, description,
                    new File(getPluginsFolder(), description.getName()), loader);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load " + description.getFullName(), e);
            return null;
        }
        pluginManager.addPlugin(plugin);
        logger.info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error initializing " + description.getFullName(), e);
        }
        description.getCommands().forEach((commandName, settings) -> register(description.getName(),
                command(commandName, settings, plugin)));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Loads a plug-in jar with a class loader whose parent is the server's. */
    public JavaPlugin loadPlugin(File jar) {
        try {
            // Each jar gets its own loader whose parent is the server's, so classes in one plug-in
            // are not found from another, unlike Bukkit's plug-in loaders, which search each
            // other's classes.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            jarLoaders.add(loader);
            return loadPlugin(loader);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not open " + jar, e);
            return null;
        }
    }

    private static PluginCommand command(String name, Map<String, Object> settings, Plugin plugin) {
        PluginCommand command = new PluginCommand(name, plugin);
        if (settings.get("description") != null) {
            command.setDescription(settings.get("description").toString());
        }
        if (settings.get("usage") != null) {
            command.setUsage(settings.get("usage").toString());
        }
        Object aliases = settings.get("aliases");
        if (aliases instanceof List<?> list) {
            command.setAliases(list.stream().map(String::valueOf).toList());
        } else if (aliases != null) {
            command.setAliases(List.of(aliases.toString()));
        }
        if (settings.get("permission") != null) {
            command.setPermission(settings.get("permission").toString());
        }
        if (settings.get("permission-message") != null) {
            command.setPermissionMessage(settings.get("permission-message").toString());
        }
        return command;
    }

    /** Registers the command under its name and aliases (first come keeps a label) and "plugin:label". */
    private synchronized void register(String pluginName, PluginCommand command) {
        String prefix = pluginName.toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            commands.putIfAbsent(key, command);
            commands.putIfAbsent(prefix + key, command);
        }
    }

    /** The command with this name or alias (or "plugin:name"), or null. */
    public synchronized PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (without the leading slash) as the sender. An unknown command tells the
     * sender so and returns false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            command.execute(sender, label, args);
        } catch (CommandException ex) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex.getCause() != null ? ex.getCause() : ex);
        }
        return true;
    }

    /** Disables the plug-ins (last enabled first) and removes this server from {@link Bukkit}. */
    public void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        List<Plugin> plugins = new ArrayList<>(List.of(pluginManager.getPlugins()));
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        for (Player player : players.values()) {
            player.setOnline(false);
        }
        for (URLClassLoader loader : jarLoaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
        logger.info("Stopped");
        Bukkit.clearServer(this);
    }

    public boolean isRunning() {
        return running;
    }

    // ------------------------------------------------------------------ players

    /**
     * A player joins: a player seen before keeps the UUID and location, a new one gets the offline UUID
     * of the name and stands at the spawn of "world". Fires PlayerJoinEvent and prints the join message.
     */
    public Player join(String name) {
        Player player = knownPlayer(name);
        if (player != null && player.isOnline()) {
            // A second join of an online name throws here, whereas a real server disconnects the
            // older session for a duplicate login.
            throw new IllegalStateException(name + " is already online");
        }
        if (player == null) {
            player = new Player(this, name, offlineUuid(name), worlds.get("world").getSpawnLocation());
            synchronized (this) {
                players.put(player.getUniqueId(), player);
            }
        }
        player.setOnline(true);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        // Only PlayerJoinEvent fires; the pre-login and login events that a real server fires
        // before it are never called.
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            println(Text.strip(event.getJoinMessage()));
        }
        return player;
    }

    /** The player leaves: the open inventory closes, PlayerQuitEvent fires, the player stays known offline. */
    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalStateException(name + " is not online");
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, name + " left the game");
        pluginManager.callEvent(event);
        if (event.getQuitMessage() != null) {
            println(Text.strip(event.getQuitMessage()));
        }
        player.setOnline(false);
        player.setPlayedBefore(true);
    }

    /** A player who has joined at some time, by name (any case), or null. */
    public synchronized Player knownPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The player types a chat line: fires AsyncPlayerChatEvent and, unless it is cancelled, shows the
     * formatted message to everyone. Returns whether the message was shown.
     */
    public boolean playerChat(Player player, String message) {
        // The event is flagged async but fired on the calling thread, and the line is printed once
        // instead of being sent to each recipient, so removing recipients has no effect, unlike a
        // real server.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message,
                new LinkedHashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        println(Text.strip(String.format(event.getFormat(), player.getDisplayName(), event.getMessage())));
        return true;
    }

    /**
     * The player types a command line (with or without the slash): fires PlayerCommandPreprocessEvent
     * and, unless it is cancelled, runs the command. Returns whether the command ran (or was unknown).
     */
    public boolean playerCommand(Player player, String commandLine) {
        String message = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        String line = event.getMessage();
        dispatchCommand(player, line.startsWith("/") ? line.substring(1) : line);
        return true;
    }

    public Player getPlayer(UUID id) {
        Player player;
        synchronized (this) {
            player = players.get(id);
        }
        return player != null && player.isOnline() ? player : null;
    }

    /** The online player with this name, else the one whose name starts with it (shortest name wins). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .min((a, b) -> Integer.compare(a.getName().length(), b.getName().length()))
                .orElse(null);
    }

    /** The online player with this name (any case), or null. */
    public Player getPlayerExact(String name) {
        Player player = knownPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // A snapshot of who is online now, unlike a real server's live unmodifiable view that
        // reflects later joins and quits.
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** The known player, or an offline player without a name for a UUID never seen. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = players.get(id);
        return player != null ? player : new UnknownPlayer(id, null);
    }

    /** The known player of this name, or an offline player with the name and its offline UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = knownPlayer(name);
        // Always the offline-mode UUID of the name; a real online-mode server looks the name up in
        // its profile cache or the Mojang service instead.
        return player != null ? player : new UnknownPlayer(offlineUuid(name), name);
    }

    /** Every player who has joined. */
    public synchronized OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    /** A player the server has never seen. */
    private record UnknownPlayer(UUID id, String name) implements OfflinePlayer {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public Player getPlayer() {
            return null;
        }

        @Override
        public boolean hasPlayedBefore() {
            return false;
        }

        @Override
        public boolean isOp() {
            return false;
        }

        @Override
        public void setOp(boolean op) {
            // A real server can op a player it has never seen, adding them to the operator list.
            throw new UnsupportedOperationException("The stand-in keeps no operators for players never seen");
        }
    }

    // ------------------------------------------------------------------ worlds and inventories

    /** Creates a world (or returns the one with this name). */
    public synchronized World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public synchronized World getWorld(String name) {
        // The name must match case exactly, whereas a real server finds worlds by name in any
        // case.
        return worlds.get(name);
    }

    public synchronized World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** A chest-like inventory; the size must be a multiple of 9 from 9 to 54. */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54"
                    + " slots (got " + size + ")");
        }
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, InventoryType.CHEST.getDefaultTitle());
    }

    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        // No check on the type, whereas Bukkit rejects types it marks as not creatable.
        return new Inventory(owner, type, type.getDefaultSize(), title);
    }

    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return createInventory(owner, type, type.getDefaultTitle());
    }

    // ------------------------------------------------------------------ the rest

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Advances the scheduler by the ticks, running tasks as they fall due. */
    public void tick(int ticks) {
        // Scheduler time moves only through this call or runDueTasks; a real server ticks about
        // twenty times a second by itself.
        scheduler.tick(ticks);
    }

    /** Runs the tasks due now (runTask and the like). */
    public void runDueTasks() {
        scheduler.runDueTasks();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Whether the caller is on the thread that started the server. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The server's folder (where worlds would be). */
    public File getWorldContainer() {
        return serverFolder;
    }

    public File getPluginsFolder() {
        return new File(serverFolder, "plugins");
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    /** The console: its messages are printed as {@code [-> CONSOLE] text}; it is an operator. */
    private final class ConsoleSender implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n", -1)) {
                println("[-> CONSOLE] " + Text.strip(line));
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return Permissions.has(true, Map.of(), name);
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }

        @Override
        public Server getServer() {
            return Server.this;
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent... components) {
                    ConsoleSender.this.sendMessage(BaseComponent.toPlainText(components));
                }
            };
        }
    }
}
