/*
 * Shared base for the plug-in's chest menus: it keeps the manager, the player and the menu's YAML,
 * and gives subclasses helpers for building their inventory. A subclass's createInventory assigns
 * the inventory field, and fillEmpty, fillBorder and its own setItem calls then fill it. Items are
 * made through createItem, which funnels into restyleItem, so every name and lore line is
 * &-colored and loses the default italics. The config getters fall back to defaults when the YAML
 * is absent, and createItemFromConfig combines them with applyPlaceholders to build a configured
 * button.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.libs.kyori.adventure.text.Component;
import codes.castled.gpexpansion.libs.kyori.adventure.text.format.TextDecoration;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.util.Mini;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base of every menu. A menu is built with {@link #createInventory()} when {@link GUIManager#openGUI}
 * opens it, and gets the clicks in its inventory through {@link #handleClick}. Texts are &-coded
 * strings; the menu's YAML ({@code guis/<key>.yml}) may override them.
 */
public abstract class BaseGUI {

    protected final GPExpansionPlugin plugin;
    protected final GUIManager manager;
    protected final Player player;
    /** The menu's YAML, or null when there is none. */
    protected final FileConfiguration config;
    /** Set by {@link #createInventory()}; null until the menu is built. */
    protected Inventory inventory;

    /**
     * Only sets the fields (subclasses set theirs after this), so it may run off the main thread.
     */
    protected BaseGUI(GUIManager manager, Player player, String guiKey) {
        this.manager = manager;
        this.plugin = manager.getPlugin();
        this.player = player;
        // Looks up the YAML by key; every config getter below tolerates a null result.
        this.config = manager.getGUIConfig(guiKey);
    }

    /** Builds and fills the inventory, stores it in {@link #inventory} and returns it. */
    public abstract Inventory createInventory();

    /** Handles a click while this menu is open; the click is already cancelled. */
    public abstract void handleClick(InventoryClickEvent event);

    // ─── Config ──────────────────────────────────────────────────────────────

    /** The configured text at {@code path}, or {@code def} (may be null) when unset. */
    protected String getString(String path, String def) {
        // Also returns def when the YAML exists but lacks the path.
        return config == null ? def : config.getString(path, def);
    }

    /** The configured list at {@code path}; empty when unset. */
    protected List<String> getStringList(String path) {
        return config == null ? List.of() : config.getStringList(path);
    }

    /** The configured section at {@code path}, or null. */
    protected ConfigurationSection getConfigSection(String path) {
        return config == null ? null : config.getConfigurationSection(path);
    }

    /** Replaces every key of {@code placeholders} (e.g. "{id}") in {@code text} with its value. */
    protected String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null) return null;
        // The placeholders map must not be null. Replacement is literal and runs in the map's
        // iteration order, so a value that contains a later key is rewritten as well. For example,
        // the entry {id} to 7 turns "Claim {id}" into "Claim 7".
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // A null value removes the placeholder instead of inserting the text null.
            text = text.replace(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return text;
    }

    // ─── Inventory ───────────────────────────────────────────────────────────

    /** An &-coded text as a component. */
    protected Component colorize(String text) {
        return Mini.fromLegacyAmpersand(text);
    }

    /** A new inventory of {@code size} slots with an &-coded title. */
    protected Inventory createBaseInventoryWithTitle(String title, int size) {
        return Mini.createInventory(null, size, colorize(title));
    }

    /** Puts a copy of {@code filler} in every empty slot. */
    protected void fillEmpty(ItemStack filler) {
        // Needs inventory to be assigned first, so it only works inside or after createInventory.
        for (int i = 0; i < inventory.getSize(); i++) {
            setIfEmpty(i, filler);
        }
    }

    /** Puts a copy of {@code filler} in every empty slot of the outer rows and columns. */
    protected void fillBorder(ItemStack filler) {
        int size = inventory.getSize();
        for (int i = 0; i < size; i++) {
            // Assumes rows of nine slots. For 27 slots this picks the top row (0-8) and the bottom
            // row (18-26), and in the middle row slots 9 (column 0) and 17 (column 8).
            int col = i % 9;
            if (i < 9 || i >= size - 9 || col == 0 || col == 8) {
                setIfEmpty(i, filler);
            }
        }
    }

    private void setIfEmpty(int slot, ItemStack filler) {
        ItemStack current = inventory.getItem(slot);
        // Only null or AIR counts as empty, so items placed earlier are kept, and each filled slot
        // gets its own clone of the filler.
        if (current == null || current.getType() == Material.AIR) {
            inventory.setItem(slot, filler.clone());
        }
    }

    /** A nameless glass pane for unused slots. */
    protected ItemStack createFiller() {
        return createItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
    }

    // ─── Items ───────────────────────────────────────────────────────────────

    protected ItemStack createItem(Material material, String name, List<String> lore) {
        return createItem(material, name, lore, false);
    }

    /** An item with an &-coded name and lore, glowing when {@code glow}. */
    protected ItemStack createItem(Material material, String name, List<String> lore, boolean glow) {
        return restyleItem(new ItemStack(material), name, lore, glow);
    }

    /** Sets the &-coded name and lore of {@code item} (and the glow when {@code glow}); returns it. */
    protected ItemStack restyleItem(ItemStack item, String name, List<String> lore, boolean glow) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta, such as AIR, come back unchanged.
        if (meta == null) return item;
        Mini.setDisplayName(meta, itemText(name));
        List<Component> lines = new ArrayList<>();
        // A null lore still sets an empty lore list, which clears any lore the item already had.
        if (lore != null) {
            for (String line : lore) lines.add(itemText(line));
        }
        Mini.setLore(meta, lines);
        // When glow is false nothing is removed, so the item's existing meta keeps whatever it
        // already had.
        if (glow) Mini.applyEnchantGlow(meta);
        item.setItemMeta(meta);
        return item;
    }

    /** Item texts are not italic unless the text asks for it. */
    private Component itemText(String text) {
        // Setting italic to false on the root component counters the italic style that custom item
        // names and lore show by default.
        return colorize(text).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * A player head for a texture URL. Applying the texture needs the server's profile API, so here
     * the head is plain.
     */
    protected ItemStack createTexturedSkull(String url) {
        return new ItemStack(Material.PLAYER_HEAD);
    }

    /**
     * The icon of a claim: the material set in its global claim settings, else {@code fallback},
     * with the given name and lore.
     */
    protected ItemStack createClaimIconItem(String claimId, Material fallback, String name, List<String> lore,
                                            boolean glow) {
        // The stored icon is a material name. An unknown name maps to null and falls through to
        // fallback, as does a claim that has no icon.
        Material icon = plugin.getClaimDataStore().getIcon(claimId).map(Material::matchMaterial).orElse(null);
        return createItem(icon != null ? icon : fallback, name, lore, glow);
    }

    /**
     * An item from the section at {@code path}: {@code material} (default PAPER), {@code name},
     * {@code lore}, {@code glow}, with placeholders applied to name and lore.
     */
    protected ItemStack createItemFromConfig(String path, Map<String, String> placeholders) {
        ConfigurationSection section = getConfigSection(path);
        // A missing section still yields a blank-named paper item, so the slot shows something
        // instead of staying empty.
        if (section == null) return createItem(Material.PAPER, "", List.of());
        Material material = Material.matchMaterial(section.getString("material", "PAPER"));
        // Unknown material names and materials that have no item form both become PAPER.
        if (material == null || !material.isItem()) material = Material.PAPER;
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) lore.add(applyPlaceholders(line, placeholders));
        // When the section leaves them out, the name defaults to empty and glow to false.
        return createItem(material, applyPlaceholders(section.getString("name", ""), placeholders), lore,
                section.getBoolean("glow", false));
    }

    // ─── Clicks and timing ───────────────────────────────────────────────────

    protected boolean isLeftClick(InventoryClickEvent event) {
        return event.isLeftClick();
    }

    protected boolean isRightClick(InventoryClickEvent event) {
        return event.isRightClick();
    }

    /** The menu's click sound for this player. */
    protected void playClickSound() {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1f);
    }

    /** Runs {@code task} for this player after {@code delayTicks} ticks (not if they left). */
    protected void runLater(Runnable task, long delayTicks) {
        // The player entity is passed as the scheduling target rather than using a global task.
        SchedulerAdapter.runLaterEntity(plugin, player, task, delayTicks);
    }
}
