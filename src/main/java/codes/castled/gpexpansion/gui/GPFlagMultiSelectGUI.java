/*
 * Runs a chest menu where a player picks a set of values for one list-parameter claim flag. The
 * flag's effective state is read through GPFlagsBridge, and changes are written back with
 * setFlagState. The constructor copies the options, fixes a 27-slot compact or 54-slot paged
 * layout, and loads state. createInventory draws the menu, and handleClick sends each slot to
 * select-all, toggle, disable, chat entry, paging or back. Every successful write calls refresh,
 * which reloads the flag from the bridge and redraws, so the menu shows what the flag holds rather
 * than local edits.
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
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Generic multi-select editor for list-parameter claim flags.
 * Auto-picks compact (≤4 entries, counting the All option) or paged layout based on option count.
 */
public class GPFlagMultiSelectGUI extends BaseGUI {

    // Layout constants
    static final int COMPACT_INFO_SLOT = 4;
    /**
     * In the 27-slot layout the info book sits in the top row and Back and Disable sit in the
     * bottom row. Options fill the middle row at the positions compactSlots returns.
     */
    static final int COMPACT_BACK_SLOT = 18;
    static final int COMPACT_DISABLE_SLOT = 22;

    /**
     * In the 54-slot layout the top row holds All, info and chat entry, rows from slot 9 to 44
     * hold options, and the bottom row holds navigation.
     */
    static final int PAGED_ALL_SLOT = 2;
    static final int PAGED_INFO_SLOT = 4;
    static final int PAGED_CHAT_SLOT = 6;
    static final int PAGED_PREV_SLOT = 45;
    static final int PAGED_BACK_SLOT = 48;
    static final int PAGED_DISABLE_SLOT = 50;
    static final int PAGED_NEXT_SLOT = 53;

    /**
     * Four full rows, slots 9 through 44, so it must match the slot range used in populatePaged
     * and handlePagedClick.
     */
    private static final int ITEMS_PER_PAGE = 36;

    /**
     * The token is the value written to the flag, and it is matched case-insensitively when stored
     * parameters are parsed.
     */
    public record Option(String token, String displayName, Material material, String description) {
    }

    /**
     * An empty parameter means the flag is enabled with no arguments, and that state counts as
     * every option being included.
     */
    public record AllOption(String parameter, String displayName, Material material, String description) {
    }

    private final Object claim;
    private final String claimId;
    private final String flagName;
    private final String menuTitle;
    private final String summary;
    /**
     * The delimiter joins tokens into one argument when splitArgsOnSend is false, and it splits
     * stored or typed parameter text; a single space splits on any run of whitespace.
     */
    private final String delimiter;
    private final boolean splitArgsOnSend;
    private final List<Option> options;
    private final AllOption allOption;
    private final String chatPromptHint;
    /**
     * A null or empty prefix turns off the per-option permission check.
     */
    private final String itemPermissionPrefix;
    /**
     * This is the ClaimFlagsGUI page reopened by Back, clamped to at least zero.
     */
    private final int returnPage;
    /**
     * The layout is fixed at construction and never changes afterwards.
     */
    private final boolean compact;

    private int currentPage = 0;
    private boolean flagEnabled;
    /**
     * False when the state comes from a wider scope than the claim, which adds the inherited note
     * to the info item.
     */
    private boolean flagExplicit = true;
    private boolean allSelected;
    /**
     * Insertion order is kept, so tokens are written back and listed in the order they were parsed
     * or added.
     */
    private Set<String> selectedTokens = new LinkedHashSet<>();

    public GPFlagMultiSelectGUI(GUIManager manager, Player player, Object claim, String claimId,
                                String flagName, String menuTitle, String summary,
                                String delimiter, boolean splitArgsOnSend,
                                List<Option> options, AllOption allOption,
                                String chatPromptHint, String itemPermissionPrefix, int returnPage) {
        super(manager, player, "claim-flags-multiselect");
        this.claim = claim;
        this.claimId = claimId;
        this.flagName = flagName;
        this.menuTitle = menuTitle;
        this.summary = summary;
        this.delimiter = delimiter;
        this.splitArgsOnSend = splitArgsOnSend;
        this.options = List.copyOf(options);
        this.allOption = allOption;
        this.chatPromptHint = chatPromptHint;
        this.itemPermissionPrefix = itemPermissionPrefix;
        this.returnPage = Math.max(0, returnPage);
        // For example, three options plus All make four entries and use the compact layout, while
        // four options plus All make five and use the paged layout.
        this.compact = this.options.size() + (allOption != null ? 1 : 0) <= 4;
        loadState();
    }

    public String getFlagName() {
        return flagName;
    }

    /**
     * Resets the selection, then reads the effective flag. A missing state counts as disabled. A
     * disabled flag ignores its parameters. Text equal to the All parameter sets allSelected. Any
     * other text is split into tokens.
     */
    private void loadState() {
        selectedTokens = new LinkedHashSet<>();
        allSelected = false;

        Optional<GPFlagsBridge.ClaimFlagState> stateOpt = GPFlagsBridge.getEffectiveFlagState(claim, flagName);
        if (stateOpt.isEmpty()) {
            flagEnabled = false;
            flagExplicit = true;
            return;
        }

        GPFlagsBridge.ClaimFlagState state = stateOpt.get();
        flagEnabled = state.isEnabled();
        flagExplicit = state.isExplicit();
        // Null parameters are treated as empty text.
        String raw = state.getParameters() != null ? state.getParameters().trim() : "";
        if (!flagEnabled) {
            return;
        }

        // With an empty All parameter, an enabled flag that has no parameters counts as All.
        if (allOption != null && allOption.parameter().equalsIgnoreCase(raw)) {
            allSelected = true;
            return;
        }

        if (!raw.isEmpty()) {
            // Pattern.quote keeps a delimiter such as "," literal. For example, "a, b" splits into
            // "a" and " b", and trimming gives a and b.
            String splitRegex = " ".equals(delimiter) ? "\\s+" : Pattern.quote(delimiter);
            for (String part : raw.split(splitRegex)) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    // Tokens that match no option are kept as typed, so values entered through
                    // chat still show in the info item.
                    selectedTokens.add(canonicalToken(trimmed));
                }
            }
        }
    }

    /** Map a parsed token onto its canonical (case-matching) option token, if any. */
    private String canonicalToken(String raw) {
        for (Option opt : options) {
            if (opt.token().equalsIgnoreCase(raw)) {
                return opt.token();
            }
        }
        return raw;
    }

    @Override
    public Inventory createInventory() {
        inventory = Mini.createInventory(null, compact ? 27 : 54, colorize(menuTitle));
        populateInventory();
        return inventory;
    }

    private void populateInventory() {
        // Filler goes in first so that the option and button items placed after it overwrite it.
        fillEmpty(createFiller());
        if (compact) {
            populateCompact();
        } else {
            populatePaged();
        }
    }

    private void populateCompact() {
        inventory.setItem(COMPACT_INFO_SLOT, createInfoItem());

        // For example, a count of three returns slots 11, 13 and 15: All takes 11 and the two
        // options take 13 and 15.
        int[] slots = compactSlots(options.size() + (allOption != null ? 1 : 0));
        int idx = 0;

        if (allOption != null && idx < slots.length) {
            inventory.setItem(slots[idx++], createAllItem());
        }

        for (Option opt : options) {
            if (idx < slots.length) {
                inventory.setItem(slots[idx++], createOptionItem(opt));
            }
        }

        inventory.setItem(COMPACT_BACK_SLOT,
                createItem(Material.ARROW, "&c&lBack", List.of("&7Return to Claim Flags")));
        inventory.setItem(COMPACT_DISABLE_SLOT, createDisableItem());
    }

    private void populatePaged() {
        inventory.setItem(PAGED_INFO_SLOT, createInfoItem());

        if (allOption != null) {
            inventory.setItem(PAGED_ALL_SLOT, createAllItem());
        }

        if (chatPromptHint != null && !chatPromptHint.isBlank()) {
            inventory.setItem(PAGED_CHAT_SLOT, createItem(Material.OAK_SIGN,
                    "&e&lEnter via Chat",
                    List.of("&7Type value(s) directly in chat:",
                            "&f" + chatPromptHint,
                            "",
                            "&eClick to enter")));
        }

        int totalPages = totalPages();
        // The current page is clamped into range before use, so a page number kept from an earlier
        // instance can't index past the list.
        currentPage = Math.max(0, Math.min(currentPage, totalPages - 1));
        // For example, 80 options give three pages; page index 2 starts at 72 and ends at 80,
        // filling slots 9 to 16.
        int start = currentPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, options.size());

        int slot = 9;
        for (int i = start; i < end && slot < 45; i++) {
            inventory.setItem(slot++, createOptionItem(options.get(i)));
        }

        // The Previous and Next buttons are drawn only when that page exists, and otherwise the
        // slot keeps filler; both labels show the current page number.
        if (currentPage > 0) {
            inventory.setItem(PAGED_PREV_SLOT, createItem(Material.ARROW, "&e&l« Previous Page",
                    List.of("&7Page " + (currentPage + 1) + "/" + totalPages)));
        }
        inventory.setItem(PAGED_BACK_SLOT, createItem(Material.ARROW, "&c&lBack",
                List.of("&7Return to Claim Flags")));
        inventory.setItem(PAGED_DISABLE_SLOT, createDisableItem());
        if (currentPage < totalPages - 1) {
            inventory.setItem(PAGED_NEXT_SLOT, createItem(Material.ARROW, "&e&lNext Page »",
                    List.of("&7Page " + (currentPage + 1) + "/" + totalPages)));
        }
    }

    private ItemStack createInfoItem() {
        String claimName = plugin.getClaimDataStore().getCustomName(claimId)
                .orElse("Claim " + claimId);
        List<String> lore = new ArrayList<>();
        lore.add("&7Claim: &f" + claimName);
        // The states are checked in this order: disabled, then All, then explicit tokens, then
        // plain enabled with nothing selected.
        if (!flagEnabled) {
            lore.add("&7Current: &cDisabled");
        } else if (allSelected && allOption != null) {
            lore.add("&7Current: &a" + allOption.displayName());
        } else if (!selectedTokens.isEmpty()) {
            lore.add("&7Selected (&f" + selectedTokens.size() + "&7):");
            // The joined list is wrapped so that long selections don't make one very wide lore
            // line.
            wrapIntoLore(lore, String.join(", ", selectedTokens), "&f");
        } else {
            lore.add("&7Current: &aEnabled");
        }

        if (!flagExplicit) {
            lore.add("&7(inherited from world/server)");
        }
        lore.add("");
        lore.add("&7" + summary);

        return createItem(Material.BOOK, "&b&l" + flagName + " Flag", lore);
    }

    private ItemStack createAllItem() {
        boolean active = flagEnabled && allSelected;
        String title = active ? "&a&l\u2713 " + allOption.displayName() : "&e&l" + allOption.displayName();
        List<String> lore = new ArrayList<>();
        lore.add(active ? "&aCurrently active" : "&7Not selected");
        lore.add("");
        lore.add("&7" + allOption.description());
        lore.add("");
        lore.add(active ? "&7Already active" : "&eClick to select all");
        return decoratedItem(allOption.material(), title, lore, active);
    }

    private ItemStack createOptionItem(Option opt) {
        // An option counts as included through All only when All's parameter is empty, because a
        // non-empty parameter is a separate value and leaves every option unselected.
        boolean includedViaAll = flagEnabled && allSelected && allOption != null && allOption.parameter().isEmpty();
        boolean selected = flagEnabled && (selectedTokens.contains(opt.token()) || includedViaAll);
        String title = selected ? "&a\u2713 " + opt.displayName() : "&7" + opt.displayName();
        List<String> lore = new ArrayList<>();
        if (includedViaAll) {
            lore.add("&aIncluded (All active)");
        } else if (selected) {
            lore.add("&aSelected");
        } else {
            lore.add("&cNot selected");
        }
        if (opt.description() != null && !opt.description().isEmpty()) {
            lore.add("&7" + opt.description());
        }
        lore.add("");
        // A parameterized All is replaced rather than edited, so the click text tells the player
        // the selection will switch.
        if (flagEnabled && allSelected && allOption != null && !allOption.parameter().isEmpty()) {
            lore.add("&eClick to switch from All to " + opt.displayName());
        } else {
            lore.add(selected ? "&eClick to remove" : "&eClick to add");
        }
        return decoratedItem(opt.material(), title, lore, selected);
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

    private ItemStack decoratedItem(Material mat, String name, List<String> lore, boolean glow) {
        ItemStack item = createItem(mat, name, lore, glow);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Every ItemFlag is added so the tooltip shows only the name and lore.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // The click is cancelled so no item can be taken. Raw slots outside the menu, such as the
        // player's own inventory, are ignored without a sound.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        playClickSound();

        if (compact) {
            handleCompactClick(slot);
        } else {
            handlePagedClick(slot);
        }
    }

    private void handleCompactClick(int slot) {
        if (slot == COMPACT_BACK_SLOT) {
            manager.openGUI(player, new ClaimFlagsGUI(manager, player, claim, claimId, returnPage));
            return;
        }
        if (slot == COMPACT_DISABLE_SLOT) {
            disableFlag();
            return;
        }

        // The slot order here is rebuilt the same way as in populateCompact, so the two methods
        // must stay in step or clicks will hit the wrong option.
        int[] slots = compactSlots(options.size() + (allOption != null ? 1 : 0));
        int idx = 0;
        // When All exists, idx moves past its slot whether or not this click matched it, so the
        // options start at the second slot.
        if (allOption != null && idx < slots.length && slot == slots[idx++]) {
            selectAllOption();
            return;
        }
        for (Option opt : options) {
            if (idx < slots.length && slot == slots[idx++]) {
                toggleOption(opt);
                return;
            }
        }
    }

    private void handlePagedClick(int slot) {
        if (slot == PAGED_BACK_SLOT) {
            manager.openGUI(player, new ClaimFlagsGUI(manager, player, claim, claimId, returnPage));
            return;
        }
        if (slot == PAGED_DISABLE_SLOT) {
            disableFlag();
            return;
        }
        // The All and chat slots act only when their item was drawn, using the same conditions as
        // populatePaged.
        if (slot == PAGED_ALL_SLOT && allOption != null) {
            selectAllOption();
            return;
        }
        if (slot == PAGED_CHAT_SLOT && chatPromptHint != null && !chatPromptHint.isBlank()) {
            promptChatInput();
            return;
        }

        if (slot == PAGED_PREV_SLOT && currentPage > 0) {
            currentPage--;
            refresh();
            return;
        }
        if (slot == PAGED_NEXT_SLOT && currentPage < totalPages() - 1) {
            currentPage++;
            refresh();
            return;
        }

        if (slot >= 9 && slot < 45) {
            // For example, page index 1 and slot 20 give 36 + 11 = 47. Slots past the end of a
            // partial last page give an index out of range and are ignored.
            int index = currentPage * ITEMS_PER_PAGE + (slot - 9);
            if (index >= 0 && index < options.size()) {
                toggleOption(options.get(index));
            }
        }
    }

    private void selectAllOption() {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        // An empty All parameter enables the flag with no arguments.
        String[] args = allOption.parameter().isEmpty() ? new String[0] : new String[]{allOption.parameter()};
        if (GPFlagsBridge.setFlagState(claimId, flagName, true, player, args)) {
            plugin.getMessages().send(player, "flags.toggled",
                    "{flag}", flagName, "{state}", "enabled (" + allOption.displayName() + ")");
            refresh();
        } else {
            plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
        }
    }

    private void toggleOption(Option opt) {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        if (!hasItemPermission(opt.token())) {
            plugin.getMessages().send(player, "flags.no-permission-flag",
                    "{flag}", flagName + " (" + opt.displayName() + ")");
            return;
        }

        // The edit is made on a copy, and the fields change only through refresh after the write
        // succeeds.
        Set<String> next = new LinkedHashSet<>(selectedTokens);
        // When All is active, an empty All parameter expands to every option minus the clicked
        // one. A non-empty All parameter is replaced by the clicked option alone.
        if (flagEnabled && allSelected && allOption != null) {
            if (allOption.parameter().isEmpty()) {
                // Switching from ALL to a specific option: keep every other option selected
                for (Option each : options) {
                    next.add(each.token());
                }
                next.remove(opt.token());
            } else {
                // Parameterized flags reset when ALL is replaced by a specific option
                next.clear();
                next.add(opt.token());
            }
        } else if (next.contains(opt.token())) {
            next.remove(opt.token());
        } else {
            next.add(opt.token());
        }

        // Removing the last token disables the flag instead of enabling it with an empty list.
        if (next.isEmpty()) {
            disableFlag();
            return;
        }

        // For example, tokens a and b with delimiter "," are sent as the single argument "a,b", or
        // as the two arguments a and b when splitting on send.
        String[] args = splitArgsOnSend
                ? next.toArray(String[]::new)
                : new String[]{String.join(delimiter, next)};
        if (GPFlagsBridge.setFlagState(claimId, flagName, true, player, args)) {
            plugin.getMessages().send(player, "flags.toggled",
                    "{flag}", flagName, "{state}", "updated (" + String.join(", ", next) + ")");
            refresh();
        } else {
            plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
        }
    }

    private void disableFlag() {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        // Clicking Disable on a flag that is already disabled does nothing and sends no message.
        if (!flagEnabled) {
            return;
        }
        if (GPFlagsBridge.setFlagState(claimId, flagName, false, player)) {
            plugin.getMessages().send(player, "flags.toggled",
                    "{flag}", flagName, "{state}", "disabled");
            refresh();
        } else {
            plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
        }
    }

    private void promptChatInput() {
        if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
            return;
        }
        // The menu is closed so the player can type. The second callback passed to begin also
        // reopens the menu.
        player.closeInventory();
        plugin.getChatPromptManager().begin(player, "flags.parameter-prompt",
                new String[]{"{flag}", flagName, "{hint}", chatPromptHint},
                input -> {
                    // Permission is checked again because it may have changed while the player was
                    // typing.
                    if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) {
                        return;
                    }
                    String trimmed = input.trim();
                    // Each typed token is checked against the item permission, split the same way
                    // loadState splits. The first token that fails aborts the whole input.
                    if (itemPermissionPrefix != null) {
                        String splitRegex = " ".equals(delimiter) ? "\\s+" : Pattern.quote(delimiter);
                        for (String part : trimmed.split(splitRegex)) {
                            String token = part.trim();
                            if (!token.isEmpty() && !hasItemPermission(token)) {
                                plugin.getMessages().send(player, "flags.no-permission-flag",
                                        "{flag}", flagName + " (" + token + ")");
                                reopenSelf();
                                return;
                            }
                        }
                    }
                    // When splitting on send, the text is split on whitespace whatever the
                    // delimiter is.
                    String[] args = splitArgsOnSend ? trimmed.split("\\s+") : new String[]{trimmed};
                    if (GPFlagsBridge.setFlagState(claimId, flagName, true, player, args)) {
                        plugin.getMessages().send(player, "flags.toggled",
                                "{flag}", flagName, "{state}", "enabled (" + trimmed + ")");
                    } else {
                        plugin.getMessages().send(player, "flags.parameter-failed",
                                "{flag}", flagName, "{reason}", "expected " + chatPromptHint);
                    }
                    // The menu reopens on success and on failure alike, and the new instance
                    // reloads the flag's state.
                    reopenSelf();
                },
                this::reopenSelf);
    }

    private void reopenSelf() {
        // A fresh instance is built so that its constructor reloads state; only the page is
        // carried over, and populatePaged clamps it.
        GPFlagMultiSelectGUI reopened = new GPFlagMultiSelectGUI(manager, player, claim, claimId,
                flagName, menuTitle, summary, delimiter, splitArgsOnSend,
                options, allOption, chatPromptHint, itemPermissionPrefix, returnPage);
        reopened.currentPage = currentPage;
        manager.openGUI(player, reopened);
    }

    private boolean hasItemPermission(String token) {
        if (itemPermissionPrefix == null || itemPermissionPrefix.isEmpty()) {
            return true;
        }
        // Operators pass. Otherwise the lower-case token, the upper-case token or the wildcard
        // permission grants access; for example, prefix "p." and token "Ab" check "p.ab", "p.AB"
        // and "p.*".
        return player.isOp()
                || player.hasPermission(itemPermissionPrefix + token.toLowerCase(Locale.ROOT))
                || player.hasPermission(itemPermissionPrefix + token.toUpperCase(Locale.ROOT))
                || player.hasPermission(itemPermissionPrefix + "*");
    }

    private int totalPages() {
        // For example, 36 options give one page and 37 give two, and an empty list still gives one
        // page, so the page range is never empty.
        return Math.max(1, (int) Math.ceil(options.size() / (double) ITEMS_PER_PAGE));
    }

    private void refresh() {
        // The same inventory object is cleared and redrawn, so the player's open view updates
        // without being reopened.
        loadState();
        inventory.clear();
        populateInventory();
    }

    /**
     * Centered slot arrangement for a 27-slot menu's content row (slots 10-16).
     */
    static int[] compactSlots(int count) {
        // Any count of four or more, or below one, falls to the four-slot default; the compact
        // layout is only used for four entries or fewer.
        return switch (count) {
            case 1 -> new int[]{13};
            case 2 -> new int[]{11, 15};
            case 3 -> new int[]{11, 13, 15};
            default -> new int[]{10, 12, 14, 16};
        };
    }

    /** Split {@code text} into word-wrapped ~40-character lore lines with a color prefix. */
    private static void wrapIntoLore(List<String> lore, String text, String colorPrefix) {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder(colorPrefix);
        for (String word : words) {
            // The length counts the color prefix and trailing spaces. A line breaks only if it
            // already has words, so a word longer than the limit stays on a line of its own.
            if (line.length() + word.length() > 40 && line.length() > colorPrefix.length()) {
                lore.add(line.toString().trim());
                line = new StringBuilder(colorPrefix);
            }
            line.append(word).append(' ');
        }
        // The last partial line is added only if it holds at least one word.
        if (line.length() > colorPrefix.length()) {
            lore.add(line.toString().trim());
        }
    }
}
