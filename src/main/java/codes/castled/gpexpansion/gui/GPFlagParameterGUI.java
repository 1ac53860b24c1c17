/*
 * Shows a 27-slot menu that edits the parameter of one GPFlags flag on one claim, built from the
 * flag's current effective state read through GPFlagsBridge. The constructor loads that state, and
 * createInventory draws the shared info and back items plus one button layout chosen by kind.
 * handleClick cancels every click and sends it to the handler for the same kind. Clicks that apply
 * a value directly redraw this inventory in place. Chat-based edits close the menu and, after the
 * player replies or cancels, open a fresh instance that reloads the state. Permission is checked
 * before each change and again inside each chat callback.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPFlagsBridge;
import codes.castled.gpexpansion.util.Mini;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared parameter editor for GPFlags flag parameters.
 */
public class GPFlagParameterGUI extends BaseGUI {

    /**
     * Selects both the button layout drawn by populateInventory and the click handler handleClick
     * uses; the two location kinds share one layout and differ only in how formatLocationPreview
     * writes coordinates.
     */
    public enum Kind {
        PRESETS,
        LOCATION_PRECISE,
        LOCATION_BLOCK,
        PLAYER_LIST,
        TEXT
    }

    /**
     * parameter is the raw value applied on click and is compared case-insensitively with the
     * current value to mark the preset as selected; slot is a raw top-inventory slot, and a preset
     * on slot 16 or 22 is drawn over and its clicks go to the custom or disable action first.
     */
    public record Preset(String parameter, String displayName, Material material, int slot, String description) {
    }

    /**
     * Fixed positions in the three-row layout used by every kind.
     */
    static final int INFO_SLOT = 4;
    static final int BACK_SLOT = 18;
    static final int DISABLE_SLOT = 22;

    /**
     * The kind-specific slots reuse 11, 13 and 15 because a menu only ever draws one kind's
     * buttons.
     */
    static final int LOCATION_CURRENT_SLOT = 11;
    static final int LOCATION_CHAT_SLOT = 15;

    static final int PLAYERS_ADD_SLOT = 11;
    static final int PLAYERS_REPLACE_SLOT = 13;
    static final int PLAYERS_REMOVE_SLOT = 15;

    static final int TEXT_SET_SLOT = 11;
    static final int TEXT_DISABLE_SLOT = 15;

    static final int PRESET_CUSTOM_SLOT = 16;

    /**
     * claim is passed untouched to the bridge and to permission checks, while claimId keys
     * setFlagState and the custom-name lookup.
     */
    private final Object claim;
    private final String claimId;
    private final String flagName;
    private final String menuTitle;
    private final String summary;
    private final Kind kind;
    private final String chatPromptHint;
    /**
     * When true, a value is sent as whitespace-separated arguments; otherwise the whole trimmed
     * text is sent as a single argument.
     */
    private final boolean splitArgsOnSend;
    private final List<Preset> presets;
    private final int returnPage;

    /**
     * Mirrors of the flag's state, rewritten by loadState; flagExplicit starts true so a flag with
     * no state does not show the inherited note.
     */
    private boolean flagEnabled;
    private boolean flagExplicit = true;
    private String activeValue = "";

    public GPFlagParameterGUI(GUIManager manager,
                              Player player,
                              Object claim,
                              String claimId,
                              String flagName,
                              String menuTitle,
                              String summary,
                              Kind kind,
                              String chatPromptHint,
                              boolean splitArgsOnSend,
                              List<Preset> presets,
                              int returnPage) {
        super(manager, player, "claim-flags-parameter");
        this.claim = claim;
        this.claimId = claimId;
        this.flagName = flagName;
        this.menuTitle = menuTitle;
        this.summary = summary;
        this.kind = kind;
        this.chatPromptHint = chatPromptHint;
        this.splitArgsOnSend = splitArgsOnSend;
        // Copies the list so later changes by the caller cannot alter the buttons; List.copyOf
        // throws if any element is null.
        this.presets = presets != null ? List.copyOf(presets) : List.of();
        // Negative pages are clamped to 0 before being handed back to ClaimFlagsGUI.
        this.returnPage = Math.max(0, returnPage);

        // Runs before createInventory so the first draw already reflects the flag's state.
        loadState();
    }

    public String getFlagName() {
        return flagName;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * An absent state is treated as disabled with no value, and a null parameter string becomes
     * empty, so later code can call isEmpty and split without null checks.
     */
    private void loadState() {
        Optional<GPFlagsBridge.ClaimFlagState> stateOpt =
                GPFlagsBridge.getEffectiveFlagState(claim, flagName);
        if (stateOpt.isPresent()) {
            GPFlagsBridge.ClaimFlagState state = stateOpt.get();
            flagEnabled = state.isEnabled();
            flagExplicit = state.isExplicit();
            activeValue = state.getParameters() != null ? state.getParameters().trim() : "";
        } else {
            flagEnabled = false;
            flagExplicit = true;
            activeValue = "";
        }
    }

    @Override
    public Inventory createInventory() {
        // The inventory field must be set before populateInventory, because every populate method
        // writes into it.
        inventory = Mini.createInventory(null, 27, colorize(menuTitle));
        populateInventory();
        return inventory;
    }

    private void populateInventory() {
        // Filler goes in first, and the real buttons overwrite it in the slots they use.
        fillEmpty(createFiller());
        inventory.setItem(INFO_SLOT, createInfoItem());
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW, "&c&lBack",
                List.of("&7Return to Claim Flags")));

        switch (kind) {
            case PRESETS -> populatePresets();
            case LOCATION_PRECISE, LOCATION_BLOCK -> populateLocation();
            case PLAYER_LIST -> populatePlayerList();
            case TEXT -> populateText();
        }
    }

    private void populatePresets() {
        for (Preset preset : presets) {
            // A preset is only marked while the flag is enabled; for example, an active value of
            // "Day" selects a preset whose parameter is "day".
            boolean selected = flagEnabled && preset.parameter().equalsIgnoreCase(activeValue);
            String title = selected ? "&a&l✓ " + preset.displayName() : "&e&l" + preset.displayName();
            List<String> lore = new ArrayList<>();
            lore.add(selected ? "&aCurrently active" : "&7Preset option");
            if (preset.description() != null && !preset.description().isEmpty()) {
                lore.add("&7" + preset.description());
            }
            lore.add("");
            // A matching preset whose value is only inherited still offers "Click to select",
            // since clicking it stores the value on this claim.
            lore.add(selected && flagExplicit ? "&7Already selected" : "&eClick to select");
            inventory.setItem(preset.slot(), decoratedItem(preset.material(), title, lore, selected));
        }

        inventory.setItem(PRESET_CUSTOM_SLOT,
                createItem(Material.OAK_SIGN, "&e&lCustom Value (Chat)", List.of(
                        "&7Enter a custom value in chat:",
                        "&f" + chatPromptHint,
                        "",
                        "&eClick to enter")));

        inventory.setItem(DISABLE_SLOT, createDisableItem());
    }

    private void populateLocation() {
        // The preview is taken when the menu is drawn and does not follow the player's later
        // movement until the next redraw.
        String preview = formatLocationPreview(player.getLocation());
        List<String> currentLore = new ArrayList<>();
        currentLore.add("&7Set " + flagName + " to where");
        currentLore.add("&7you are standing right now.");
        if (!preview.isEmpty()) {
            currentLore.add("");
            currentLore.add("&7Preview: &f" + preview);
        }
        currentLore.add("");
        currentLore.add("&eClick to use current location");

        inventory.setItem(LOCATION_CURRENT_SLOT,
                createItem(Material.COMPASS, "&a&lUse Current Location", currentLore));
        inventory.setItem(LOCATION_CHAT_SLOT,
                createItem(Material.OAK_SIGN, "&e&lEnter Coordinates (Chat)", List.of(
                        "&7Type coordinates directly in chat:",
                        "&f" + chatPromptHint,
                        "",
                        "&eClick to enter")));
        inventory.setItem(DISABLE_SLOT, createDisableItem());
    }

    private void populatePlayerList() {
        inventory.setItem(PLAYERS_ADD_SLOT,
                createItem(Material.PLAYER_HEAD, "&a&lAdd Player(s)", List.of(
                        "&7Add one or more player names",
                        "&7to the blocked list.",
                        "",
                        "&eClick to enter in chat")));

        inventory.setItem(PLAYERS_REPLACE_SLOT,
                createItem(Material.OAK_SIGN, "&e&lSet / Replace List", List.of(
                        "&7Replace the entire list with",
                        "&7space-separated player names.",
                        "",
                        "&eClick to enter in chat")));

        // The same condition is tested again in handlePlayerListClick, so the grey placeholder
        // does nothing when clicked.
        if (flagEnabled && !activeValue.isEmpty()) {
            inventory.setItem(PLAYERS_REMOVE_SLOT,
                    createItem(Material.REDSTONE, "&c&lRemove Player(s)", List.of(
                            "&7Remove one or more player names",
                            "&7from the blocked list.",
                            "",
                            "&cClick to enter in chat")));
        } else {
            inventory.setItem(PLAYERS_REMOVE_SLOT,
                    createItem(Material.GRAY_DYE, "&7&lRemove Player(s)", List.of(
                            "&7No players are currently blocked.")));
        }

        inventory.setItem(DISABLE_SLOT, createDisableItem());
    }

    private void populateText() {
        List<String> editLore = new ArrayList<>();
        editLore.add("&7Expected format:");
        wrapIntoLore(editLore, chatPromptHint, "&f");
        if (flagEnabled && !activeValue.isEmpty()) {
            editLore.add("");
            editLore.add("&7Current value:");
            wrapIntoLore(editLore, activeValue, "&a");
        }
        editLore.add("");
        editLore.add("&eClick to enter in chat");
        inventory.setItem(TEXT_SET_SLOT,
                createItem(Material.WRITABLE_BOOK, flagEnabled ? "&e&lEdit " + flagName : "&a&lSet " + flagName, editLore));

        inventory.setItem(TEXT_DISABLE_SLOT, createDisableItem());
    }

    private ItemStack createInfoItem() {
        // Falls back to "Claim <id>" when the claim has no custom name.
        String claimName = plugin.getClaimDataStore().getCustomName(claimId).orElse("Claim " + claimId);
        List<String> lore = new ArrayList<>();
        lore.add("&7Claim: &f" + claimName);
        if (flagEnabled && !activeValue.isEmpty()) {
            lore.add("&7Current:");
            wrapIntoLore(lore, activeValue, "&a");
        } else if (flagEnabled) {
            lore.add("&7Current: &aEnabled");
        } else {
            lore.add("&7Current: &cDisabled");
        }
        // Marks values that come from world or server settings rather than from this claim.
        if (!flagExplicit) {
            lore.add("&7(inherited from world/server)");
        }
        lore.add("");
        wrapIntoLore(lore, summary, "&7");
        return createItem(Material.BOOK, "&b&l" + flagName + " Flag", lore);
    }

    private ItemStack createDisableItem() {
        List<String> lore = new ArrayList<>();
        if (flagEnabled) {
            lore.add("&7Disables the " + flagName + " flag");
            lore.add("&7for this claim.");
            lore.add("");
            lore.add("&cClick to disable");
            return createItem(Material.BARRIER, "&c&lDisable " + flagName, lore);
        } else {
            lore.add("&7" + flagName + " is currently disabled.");
            return createItem(Material.GRAY_DYE, "&7&l" + flagName + " Disabled", lore);
        }
    }

    /**
     * Adds every ItemFlag constant, which hides the extra tooltip sections Bukkit can show for the
     * item.
     */
    private ItemStack decoratedItem(Material mat, String name, List<String> lore, boolean glow) {
        ItemStack item = createItem(mat, name, lore, glow);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Every click is cancelled so nothing can be taken from the menu; raw slots outside the
        // top inventory, such as the player's own slots or clicks outside the window, are ignored.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        playClickSound();

        // Back is handled before the kind dispatch, so it works the same way in every layout and
        // returns to the page the player came from.
        if (slot == BACK_SLOT) {
            manager.openGUI(player, new ClaimFlagsGUI(manager, player, claim, claimId, returnPage));
            return;
        }

        switch (kind) {
            case PRESETS -> handlePresetsClick(slot);
            case LOCATION_PRECISE, LOCATION_BLOCK -> handleLocationClick(slot);
            case PLAYER_LIST -> handlePlayerListClick(slot);
            case TEXT -> handleTextClick(slot);
        }
    }

    /**
     * Checks the fixed buttons first and then the presets by slot; any other slot, such as filler
     * or info, does nothing.
     */
    private void handlePresetsClick(int slot) {
        if (slot == DISABLE_SLOT) {
            disableFlag();
            return;
        }
        if (slot == PRESET_CUSTOM_SLOT) {
            promptReplaceValue(chatPromptHint);
            return;
        }
        for (Preset preset : presets) {
            if (preset.slot() == slot) {
                applyParameterString(preset.parameter());
                return;
            }
        }
    }

    private void handleLocationClick(int slot) {
        if (slot == DISABLE_SLOT) {
            disableFlag();
            return;
        }
        if (slot == LOCATION_CURRENT_SLOT) {
            // This early check stops the location read for players without rights;
            // applyParameterString checks again before applying.
            if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                return;
            }
            Location loc = player.getLocation();
            if (loc == null || loc.getWorld() == null) {
                plugin.getMessages().send(player, "flags.parameter-failed",
                        "{flag}", flagName, "{reason}", "could not read your current location");
                return;
            }
            // Uses the same formatting as the preview, so the value applied matches the one the
            // button showed.
            applyParameterString(formatLocationPreview(loc));
            return;
        }
        if (slot == LOCATION_CHAT_SLOT) {
            promptReplaceValue(chatPromptHint);
        }
    }

    private void handlePlayerListClick(int slot) {
        if (slot == DISABLE_SLOT) {
            disableFlag();
            return;
        }
        if (slot == PLAYERS_ADD_SLOT) {
            if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                return;
            }
            // The inventory is closed so the player can type in chat, and the callback repeats the
            // permission check because rights may change while the prompt waits.
            player.closeInventory();
            plugin.getChatPromptManager().begin(
                    player,
                    "flags.parameter-prompt",
                    new String[] {"{flag}", flagName, "{hint}", "player name(s) to add"},
                    input -> {
                        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                            return;
                        }
                        // Merges case-insensitively and keeps the first spelling seen; for
                        // example, current "Alex bob" plus input "BOB carl" gives Alex, bob, carl,
                        // sent as three arguments whatever splitArgsOnSend says.
                        Set<String> merged = parseExistingPlayers();
                        for (String name : input.trim().split("\\s+")) {
                            if (!name.isEmpty()) {
                                addIgnoreCase(merged, name);
                            }
                        }
                        // With no existing names and no names typed, nothing is applied and the
                        // menu simply reopens.
                        if (!merged.isEmpty()) {
                            applyParameterArgs(merged.toArray(String[]::new), String.join(" ", merged));
                        }
                        // Reopens whether or not the change succeeded, and the new instance
                        // reloads the state.
                        reopenSelf();
                    },
                    this::reopenSelf);
            return;
        }
        if (slot == PLAYERS_REPLACE_SLOT) {
            promptReplaceValue(chatPromptHint);
            return;
        }
        // Mirrors the condition used when drawing, so a click on the grey placeholder is ignored.
        if (slot == PLAYERS_REMOVE_SLOT && flagEnabled && !activeValue.isEmpty()) {
            if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                return;
            }
            player.closeInventory();
            plugin.getChatPromptManager().begin(
                    player,
                    "flags.parameter-prompt",
                    new String[] {"{flag}", flagName, "{hint}", "player name(s) to remove"},
                    input -> {
                        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                            return;
                        }
                        Set<String> remaining = parseExistingPlayers();
                        for (String name : input.trim().split("\\s+")) {
                            if (!name.isEmpty()) {
                                // Names are matched without regard to case, and names that are not
                                // on the list are skipped.
                                remaining.removeIf(existing -> existing.equalsIgnoreCase(name));
                            }
                        }
                        // Removing every name disables the flag instead of sending an empty
                        // parameter list.
                        if (remaining.isEmpty()) {
                            if (GPFlagsBridge.setFlagState(claimId, flagName, false, player)) {
                                plugin.getMessages().send(player, "flags.toggled",
                                        "{flag}", flagName, "{state}", "disabled");
                            } else {
                                plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
                            }
                        } else {
                            applyParameterArgs(remaining.toArray(String[]::new), String.join(" ", remaining));
                        }
                        reopenSelf();
                    },
                    this::reopenSelf);
        }
    }

    /**
     * The text layout has its own disable slot, 15, instead of the shared slot 22.
     */
    private void handleTextClick(int slot) {
        if (slot == TEXT_DISABLE_SLOT) {
            disableFlag();
            return;
        }
        if (slot == TEXT_SET_SLOT) {
            promptReplaceValue(chatPromptHint);
        }
    }

    /**
     * Reused by every kind for free-form entry; the hint is shown in the chat prompt.
     */
    private void promptReplaceValue(String hint) {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        player.closeInventory();
        plugin.getChatPromptManager().begin(
                player,
                "flags.parameter-prompt",
                new String[] {"{flag}", flagName, "{hint}", hint},
                input -> {
                    if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                        return;
                    }
                    String trimmed = input.trim();
                    // For example, "world 10 64 -5" becomes four arguments when splitting and one
                    // otherwise; an empty reply still becomes one empty argument, and the bridge
                    // decides whether to accept it.
                    String[] args = splitArgsOnSend ? trimmed.split("\\s+") : new String[] {trimmed};
                    applyParameterArgs(args, trimmed);
                    reopenSelf();
                },
                this::reopenSelf);
    }

    /**
     * Used by clicks that keep the menu open; the inventory is redrawn only on success, so a
     * failed apply leaves the old display in place.
     */
    private void applyParameterString(String value) {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        String trimmed = value.trim();
        String[] args = splitArgsOnSend ? trimmed.split("\\s+") : new String[] {trimmed};
        if (applyParameterArgs(args, trimmed)) {
            refresh();
        }
    }

    /**
     * Always enables the flag along with the arguments, and on failure tells the player the
     * expected format taken from chatPromptHint.
     */
    private boolean applyParameterArgs(String[] args, String displayValue) {
        if (GPFlagsBridge.setFlagState(claimId, flagName, true, player, args)) {
            plugin.getMessages().send(player, "flags.toggled",
                    "{flag}", flagName, "{state}", "enabled (" + displayValue + ")");
            return true;
        }
        plugin.getMessages().send(player, "flags.parameter-failed",
                "{flag}", flagName, "{reason}", "expected " + chatPromptHint);
        return false;
    }

    /**
     * Does nothing when the flag is already disabled; an enabled flag inherited from the world is
     * disabled explicitly for this claim.
     */
    private void disableFlag() {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        if (!flagEnabled) {
            return;
        }
        if (GPFlagsBridge.setFlagState(claimId, flagName, false, player)) {
            plugin.getMessages().send(player, "flags.toggled", "{flag}", flagName, "{state}", "disabled");
            refresh();
        } else {
            plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
        }
    }

    /**
     * Returns an empty set while the flag is disabled, so a stored value that is no longer active
     * is never merged into a new list.
     */
    private Set<String> parseExistingPlayers() {
        Set<String> players = new LinkedHashSet<>();
        if (flagEnabled && !activeValue.isEmpty()) {
            for (String token : activeValue.split("\\s+")) {
                if (!token.isEmpty()) {
                    addIgnoreCase(players, token);
                }
            }
        }
        return players;
    }

    /**
     * Uses a linear scan because the set compares exactly, so a name differing only in case would
     * otherwise be added twice; the first spelling stored wins.
     */
    private static void addIgnoreCase(Set<String> set, String candidate) {
        for (String existing : set) {
            if (existing.equalsIgnoreCase(candidate)) {
                return;
            }
        }
        set.add(candidate);
    }

    /**
     * Block kind gives, for example, "world 10 64 -5"; precise kind gives "world 10.50 64.00 -5.25
     * 90.0 -15.0", and Locale.US keeps the decimal point a dot whatever the server's default
     * locale is.
     */
    private String formatLocationPreview(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return "";
        }
        if (kind == Kind.LOCATION_BLOCK) {
            return loc.getWorld().getName() + " "
                    + loc.getBlockX() + " "
                    + loc.getBlockY() + " "
                    + loc.getBlockZ();
        }
        return String.format(Locale.US, "%s %.2f %.2f %.2f %.1f %.1f",
                loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch());
    }

    /**
     * Builds a new instance so the constructor reloads the flag state after a chat edit, reopening
     * the menu with the same arguments and return page.
     */
    private void reopenSelf() {
        manager.openGUI(player, new GPFlagParameterGUI(
                manager, player, claim, claimId, flagName,
                menuTitle, summary, kind, chatPromptHint, splitArgsOnSend, presets, returnPage));
    }

    /**
     * Redraws the already open inventory in place, so the player sees the new state without the
     * menu closing.
     */
    private void refresh() {
        loadState();
        inventory.clear();
        populateInventory();
    }

    /**
     * Greedy word wrap: a new line starts when the current line, colour prefix and trailing spaces
     * included, plus the next word would pass 40 characters; a longer single word still gets a
     * line of its own, because a break needs the line to hold at least one word.
     */
    private static void wrapIntoLore(List<String> lore, String text, String colorPrefix) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder(colorPrefix);
        for (String word : words) {
            if (line.length() + word.length() > 40 && line.length() > colorPrefix.length()) {
                lore.add(line.toString().trim());
                line = new StringBuilder(colorPrefix);
            }
            line.append(word).append(' ');
        }
        if (line.length() > colorPrefix.length()) {
            lore.add(line.toString().trim());
        }
    }
}
