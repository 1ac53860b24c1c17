// Stand-in for the Bukkit API (org.bukkit.Bukkit): static access to the current stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Delegates to the running server ({@link Server#start} installs it). */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server, or null. */
    public static Server getServer() {
        return server;
    }

    /** Installs the server, replacing any previous one. */
    public static void setServer(Server newServer) {
        // Bukkit refuses to set a second server and throws UnsupportedOperationException; here a
        // new server simply replaces the old one.
        server = newServer;
    }

    /** Removes the server if it is the installed one. */
    static synchronized void clearServer(Server stopped) {
        if (server == stopped) {
            server = null;
        }
    }

    private static Server running() {
        Server current = server;
        // Bukkit has no such check, so these calls fail with a NullPointerException when no server
        // is set.
        if (current == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return current;
    }

    public static Logger getLogger() {
        Server current = server;
        // Falls back to a plain logger when no server is set, where Bukkit would fail.
        return current != null ? current.getLogger() : Logger.getLogger("Bukkit");
    }

    public static PluginManager getPluginManager() {
        return running().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return running().getScheduler();
    }

    public static Player getPlayer(UUID id) {
        return running().getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return running().getPlayer(name);
    }

    public static Player getPlayerExact(String name) {
        return running().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return running().getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return running().getOfflinePlayer(name);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return running().getOfflinePlayers();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return running().getOnlinePlayers();
    }

    public static World getWorld(String name) {
        return running().getWorld(name);
    }

    public static World getWorld(UUID uid) {
        return running().getWorld(uid);
    }

    public static List<World> getWorlds() {
        return running().getWorlds();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return running().createInventory(owner, size, title);
    }

    public static Inventory createInventory(InventoryHolder owner, int size) {
        return running().createInventory(owner, size);
    }

    public static Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return running().createInventory(owner, type, title);
    }

    public static Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return running().createInventory(owner, type);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return running().getConsoleSender();
    }

    public static boolean isPrimaryThread() {
        return running().isPrimaryThread();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return running().dispatchCommand(sender, commandLine);
    }

    public static PluginCommand getPluginCommand(String name) {
        return running().getPluginCommand(name);
    }

    public static String getName() {
        return running().getName();
    }

    public static String getVersion() {
        return running().getVersion();
    }

    public static String getBukkitVersion() {
        return running().getBukkitVersion();
    }
}
