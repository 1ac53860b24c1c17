/*
 * Every menu is opened through openGUI, which builds the inventory and records the menu under the
 * player's UUID. onClick finds the tracked menu and compares its inventory to the view's top
 * inventory by identity, then cancels the click and delegates it to the menu. onClose and onQuit
 * drop the entry, and the opening set keeps the close that fires while a new menu replaces an old
 * one from dropping the new entry. Menu YAML files are loaded lazily per key and cached.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.market.MarketListing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Opens menus and routes clicks to them. Each player has at most one open menu, found by player
 * and inventory identity (menus may have no inventory holder). Also loads the menus' YAML files.
 */
public class GUIManager implements Listener {

    private final GPExpansionPlugin plugin;
    /** The open menu of each player. */
    private final Map<UUID, BaseGUI> openMenus = new ConcurrentHashMap<>();
    /** Players whose menu is being opened: the close of their previous inventory is ignored. */
    private final Set<UUID> opening = new HashSet<>();
    /** guis/<key>.yml per key; keys without a file are not cached. */
    private final Map<String, FileConfiguration> guiConfigs = new ConcurrentHashMap<>();

    public GUIManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    public GPExpansionPlugin getPlugin() {
        return plugin;
    }

    /**
     * Builds the menu's inventory, opens it for the player and tracks it in place of the player's
     * previous menu. Call on the main thread.
     */
    public void openGUI(Player player, BaseGUI gui) {
        // The menus set their own inventory too, but assigning the returned one here guarantees
        // that onClick compares against the inventory actually opened.
        Inventory inventory = gui.createInventory();
        gui.inventory = inventory;
        UUID id = player.getUniqueId();
        // The new menu is recorded before openInventory, so the close event of the previous
        // inventory finds this menu and leaves it tracked.
        openMenus.put(id, gui);
        opening.add(id);
        try {
            player.openInventory(inventory);
        } finally {
            opening.remove(id);
        }
    }

    /** The options of one claim. */
    public void openClaimOptions(Player player, Object claim, String claimId) {
        openGUI(player, new ClaimOptionsGUI(this, player, claim, claimId));
    }

    /** The player's own claims. */
    public void openOwnedClaims(Player player) {
        openGUI(player, new OwnedClaimsGUI(this, player));
    }

    /** The icon, name, description, spawn point and public listing of one claim. */
    public void openGlobalClaimSettings(Player player, Object claim, String claimId) {
        openGUI(player, new GlobalClaimSettingsGUI(this, player, claim, claimId));
    }

    /** The GPFlags flags of one claim, from the first page. */
    public void openGPFlags(Player player, Object claim, String claimId) {
        openGUI(player, new ClaimFlagsGUI(this, player, claim, claimId, 0));
    }

    /** The main menu. */
    public void openMainMenu(Player player) {
        openGUI(player, new MainMenuGUI(this, player));
    }

    /** The claim market, built off the main thread and opened on the next tick. */
    public void openClaimMarket(Player player) {
        ClaimMarketGUI.openAsync(this, player, null);
    }

    /** The editor of one market listing; its Back runs {@code back} (the market when null). */
    public void openMarketListingEdit(Player player, MarketListing listing, Runnable back) {
        openGUI(player, new MarketListingEditGUI(this, player, listing, back));
    }

    /** Cancels every click while a tracked menu is the top inventory, then hands it to the menu. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        BaseGUI gui = openMenus.get(event.getWhoClicked().getUniqueId());
        // A missing entry or a different top inventory means the click is not in a tracked menu,
        // and it is left alone.
        if (gui == null || gui.inventory != event.getView().getTopInventory()) return;
        // Cancelled before delegating, so no menu item can be taken or moved, and the menus do not
        // cancel clicks themselves.
        event.setCancelled(true);
        gui.handleClick(event);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // This close was fired by openGUI replacing the old inventory, so the new menu stays
        // tracked.
        if (opening.contains(id)) return;
        BaseGUI gui = openMenus.get(id);
        if (gui != null && gui.inventory == event.getInventory()) {
            // The two-argument remove drops the entry only while it still maps to this same menu.
            openMenus.remove(id, gui);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        openMenus.remove(event.getPlayer().getUniqueId());
    }

    /**
     * The menu file {@code guis/<key>.yml} in the data folder, first saved from the jar's default
     * when missing. Null when neither exists. Safe off the main thread.
     */
    public FileConfiguration getGUIConfig(String key) {
        // computeIfAbsent does not store a null result, so a key with no file is looked up again
        // on each call.
        return guiConfigs.computeIfAbsent(key, this::loadGUIConfig);
    }

    private FileConfiguration loadGUIConfig(String key) {
        String path = "guis/" + key + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        // The file is copied from the jar only when the jar has it, because saveResource throws
        // for a resource it cannot find.
        if (!file.exists() && hasResource(path)) {
            plugin.saveResource(path, false);
        }
        return file.exists() ? YamlConfiguration.loadConfiguration(file) : null;
    }

    private boolean hasResource(String path) {
        // try-with-resources closes the stream; an IOException from closing counts as the resource
        // being absent.
        try (InputStream in = plugin.getResource(path)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }
}
