/*
 * Shows every flag GPFlags defines as a dye in a 54-slot chest, 36 flags per page. Each dye's
 * color follows the flag's effective state on one claim, and it glows when the claim sets the flag
 * itself. populate rebuilds the whole inventory from GPFlagsBridge on every page change or edit.
 * handleClick maps raw slots to navigation, to the FlagsGUI back button, or by page offset to
 * handleFlagClick. Edits must pass checkModifyPermission, which needs claim edit rights from
 * FlagsGUI.canEdit and the flag's GPFlags permission; flags with a submenu are handed to
 * GPFlagSubmenuRegistry together with the current page.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gp.GPFlagsBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Paged list of the GPFlags flags on one claim. Left click toggles a plain flag, flags with a
 * submenu open it, Q / shift-click removes the claim's own setting so the inherited one applies.
 * <p>
 * Layout (54 slots): Info (4), flags 9-44, Previous (45), Back to FlagsGUI (49), Next (53).
 */
public class ClaimFlagsGUI extends BaseGUI {

    private static final String GPFLAGS_PERMISSION_PREFIX = "gpflags.flag.";

    private static final int INFO_SLOT = 4;
    private static final int FIRST_FLAG_SLOT = 9;
    private static final int FLAGS_PER_PAGE = 36;
    private static final int PREV_SLOT = 45;
    private static final int BACK_SLOT = 49;
    private static final int NEXT_SLOT = 53;
    /**
     * Parameter lines longer than this are cut to 48 characters and given an ellipsis.
     */
    private static final int MAX_LORE_LENGTH = 48;

    private final Object claim;
    private final String claimId;
    private int page;
    /**
     * The names drawn by the last populate; handleClick indexes into this list, so it has to match
     * what is on screen.
     */
    private List<String> flagNames = List.of();

    public ClaimFlagsGUI(GUIManager manager, Player player, Object claim, String claimId, int page) {
        super(manager, player, "claim-flags");
        this.claim = claim;
        this.claimId = claimId;
        // A negative page is raised to 0 here; a page past the end is lowered in populate once the
        // flag count is known.
        this.page = Math.max(0, page);
    }

    /**
     * Owner, MANAGE trust or the admin permissions may open the GPFlags list of a claim: the same
     * rights that edit its claim flags.
     */
    public static boolean canAccess(Player player, Object claim, GPBridge gp) {
        return player != null && claim != null && FlagsGUI.canEdit(player, claim, gp);
    }

    /**
     * Whether the player may change this GPFlags flag on the claim: claim access and GPFlags' own
     * permission for the flag. Sends the denial message itself when not.
     */
    public static boolean checkModifyPermission(GPExpansionPlugin plugin, Player player, Object claim,
                                                String gpFlagName) {
        // The claim check comes first, so a player without claim rights gets flags.not-owner even
        // if they hold the flag permission.
        if (!canAccess(player, claim, new GPBridge())) {
            plugin.getMessages().send(player, "flags.not-owner");
            return false;
        }
        if (!hasFlagPermission(player, gpFlagName)) {
            plugin.getMessages().send(player, "flags.no-permission-flag", "{flag}", gpFlagName);
            return false;
        }
        return true;
    }

    private static boolean hasFlagPermission(Player player, String gpFlagName) {
        // The flag name is lower-cased with the root locale, so a flag named ExampleFlag needs
        // gpflags.flag.exampleflag; gpflags.flag.* grants every flag.
        return player.hasPermission(GPFLAGS_PERMISSION_PREFIX + gpFlagName.toLowerCase(Locale.ROOT))
                || player.hasPermission(GPFLAGS_PERMISSION_PREFIX + "*");
    }

    @Override
    public Inventory createInventory() {
        inventory = createBaseInventoryWithTitle("&8GPFlags &7- &f" + claimName(), 54);
        populate();
        return inventory;
    }

    private void populate() {
        // Clearing and then refilling with glass stops slots from a longer previous page from
        // keeping stale flags.
        inventory.clear();
        fillEmpty(createFiller());
        flagNames = GPFlagsBridge.getFlagNames();
        // Ceiling division with a floor of one page: 40 flags give (40 + 35) / 36 = 2 pages, and 0
        // flags still give 1 page.
        int pages = Math.max(1, (flagNames.size() + FLAGS_PER_PAGE - 1) / FLAGS_PER_PAGE);
        // Guards against the flag list having shrunk since the page was chosen; with 2 pages, a
        // stored page of 5 becomes 1.
        page = Math.min(page, pages - 1);
        boolean access = canAccess(player, claim, new GPBridge());

        // Counts own settings across all flags, not only those on this page, so the info item
        // shows the total for the whole claim.
        int setHere = 0;
        for (String name : flagNames) {
            if (GPFlagsBridge.getEffectiveFlagState(claim, name).map(GPFlagsBridge.ClaimFlagState::isExplicit)
                    .orElse(false)) {
                setHere++;
            }
        }
        inventory.setItem(INFO_SLOT, createInfoItem(setHere));

        int start = page * FLAGS_PER_PAGE;
        // The bound on flagNames stops the last page early: on page 1 of 40 flags, only indices
        // 36-39 fill slots 9-12.
        for (int i = 0; i < FLAGS_PER_PAGE && start + i < flagNames.size(); i++) {
            inventory.setItem(FIRST_FLAG_SLOT + i, createFlagItem(flagNames.get(start + i), access));
        }

        if (page > 0) {
            inventory.setItem(PREV_SLOT, createItem(Material.ARROW, "&e&l« Previous Page",
                    List.of("&7Page " + page + "/" + pages)));
        }
        if (page < pages - 1) {
            inventory.setItem(NEXT_SLOT, createItem(Material.ARROW, "&e&lNext Page »",
                    List.of("&7Page " + (page + 2) + "/" + pages)));
        }
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW, "&c&lBack",
                List.of("&7Return to claim flags")));
    }

    private ItemStack createInfoItem(int setHere) {
        List<String> lore = new ArrayList<>();
        lore.add("&7Claim: &f" + claimName() + " &8(#" + claimId + ")");
        if (!GPFlagsBridge.isAvailable()) {
            lore.add("&cGPFlags is not available.");
        } else {
            lore.add("&7GPFlags flags set here: &f" + setHere);
            lore.add("");
            lore.add("&aGreen &7= enabled, &8gray &7= disabled.");
            lore.add("&7Glowing flags are set on this claim;");
            lore.add("&7the others follow the parent claim.");
        }
        return createItem(Material.BOOK, "&d&lGPFlags", lore);
    }

    private ItemStack createFlagItem(String name, boolean access) {
        Optional<GPFlagsBridge.ClaimFlagState> state = GPFlagsBridge.getEffectiveFlagState(claim, name);
        // A flag that is neither set nor inherited shows as disabled and not explicit.
        boolean enabled = state.map(GPFlagsBridge.ClaimFlagState::isEnabled).orElse(false);
        boolean explicit = state.map(GPFlagsBridge.ClaimFlagState::isExplicit).orElse(false);
        String parameters = state.map(GPFlagsBridge.ClaimFlagState::getParameters).orElse(null);

        List<String> lore = new ArrayList<>();
        lore.add("&8» &7State: " + (enabled ? "&aEnabled" : "&cDisabled"));
        if (explicit) {
            lore.add("&8   (set on this claim)");
        } else if (state.isPresent()) {
            lore.add("&8   (inherited, not set on this claim)");
        } else {
            lore.add("&8   (not set)");
        }
        String parameterLine = GPFlagSubmenuRegistry.formatParameterLine(name, enabled, parameters);
        if (parameterLine != null) {
            lore.add(parameterLine.length() > MAX_LORE_LENGTH
                    ? parameterLine.substring(0, MAX_LORE_LENGTH) + "..." : parameterLine);
        }
        lore.add("");
        // Edit hints appear only when the player could pass checkModifyPermission. Other players
        // still see "Click to view" for submenu flags, because submenus open without edit rights.
        if (access && hasFlagPermission(player, name)) {
            lore.add(GPFlagSubmenuRegistry.actionHint(name));
            if (explicit) {
                lore.add("&eQ / Shift-click: &7unset on this claim");
            }
        } else if (GPFlagSubmenuRegistry.hasSubmenu(name)) {
            lore.add("&eClick to view");
        } else {
            lore.add("&8You can't change this flag");
        }
        // The explicit state doubles as the glow, which matches the legend on the info item.
        return createItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                (enabled ? "&a&l" : "&7&l") + name, lore, explicit);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled first, so no item can be taken or placed even on clicks the menu ignores.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots past the chest belong to the player's own inventory, and negative ones to
        // clicks outside the window; both are ignored without a sound.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        playClickSound();

        if (slot == BACK_SLOT) {
            manager.openGUI(player, new FlagsGUI(manager, player, claim, claimId));
            return;
        }
        // A navigation slot only acts while its button is shown; otherwise the click falls through
        // and, lying outside slots 9-44, does nothing.
        if (slot == PREV_SLOT && page > 0) {
            page--;
            populate();
            return;
        }
        // Same test as page < pages - 1: with 40 flags, page 0 passes because 36 < 40, while page
        // 1 does not.
        if (slot == NEXT_SLOT && (page + 1) * FLAGS_PER_PAGE < flagNames.size()) {
            page++;
            populate();
            return;
        }
        // For example, on page 1 slot 12 maps to index 36 + 3 = 39. For slots below 9 the index is
        // negative, but the slot range test rejects them before the index is used.
        int index = page * FLAGS_PER_PAGE + (slot - FIRST_FLAG_SLOT);
        if (slot >= FIRST_FLAG_SLOT && slot < FIRST_FLAG_SLOT + FLAGS_PER_PAGE && index < flagNames.size()) {
            handleFlagClick(event, flagNames.get(index));
        }
    }

    private void handleFlagClick(InventoryClickEvent event, String name) {
        ClickType click = event.getClick();
        // Q, Ctrl-Q and any shift-click all mean unset.
        boolean reset = click == ClickType.DROP || click == ClickType.CONTROL_DROP || event.isShiftClick();
        Optional<GPFlagsBridge.ClaimFlagState> state = GPFlagsBridge.getEffectiveFlagState(claim, name);

        if (reset) {
            // Only an own setting can be unset, so for an inherited or unset flag the reset is
            // ignored silently, before any permission message.
            if (!state.map(GPFlagsBridge.ClaimFlagState::isExplicit).orElse(false)
                    || !checkModifyPermission(plugin, player, claim, name)) {
                return;
            }
            if (GPFlagsBridge.unsetFlag(claimId, name)) {
                plugin.getMessages().send(player, "flags.reset", "{flag}", name);
            } else {
                plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", name);
            }
            // Redrawn whether or not the unset worked, so the item shows GPFlags' current state.
            populate();
            return;
        }

        // The submenus check the modify permission on each change, so anyone here may look.
        if (GPFlagSubmenuRegistry.hasSubmenu(name)) {
            BaseGUI submenu = GPFlagSubmenuRegistry.createSubmenu(manager, player, claim, claimId, name, page);
            if (submenu != null) {
                manager.openGUI(player, submenu);
            }
            return;
        }

        // Plain flags toggle only on a left click; right and other clicks do nothing here.
        if (!event.isLeftClick() || !checkModifyPermission(plugin, player, claim, name)) {
            return;
        }
        // The new state is the opposite of the effective one. An inherited enabled flag becomes an
        // own disabled setting, and a flag that is not set at all becomes enabled.
        boolean enable = !state.map(GPFlagsBridge.ClaimFlagState::isEnabled).orElse(false);
        // No arguments are passed, so enabling sets the flag with empty parameters.
        if (GPFlagsBridge.setFlagState(claimId, name, enable, player)) {
            plugin.getMessages().send(player, "flags.toggled",
                    "{flag}", name, "{state}", enable ? "enabled" : "disabled");
        } else {
            plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", name);
        }
        populate();
    }

    private String claimName() {
        // Falls back to "Claim #" plus the id when the claim has no custom name.
        return plugin.getClaimDataStore().getCustomName(claimId).orElse("Claim #" + claimId);
    }
}
