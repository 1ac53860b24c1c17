/*
 * Builds a 27-slot chest menu where a player picks one string parameter for a single GPFlags flag
 * on a claim, or turns the flag off. The constructor copies the choices and loads the flag's
 * effective state from GPFlagsBridge into three fields. createInventory draws the info item, the
 * choice items, Back and Disable from those fields, so it must run before any click is handled.
 * handleClick writes changes through GPFlagsBridge and, on success, refresh reloads the state and
 * redraws the same inventory.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPFlagsBridge;
import codes.castled.gpexpansion.util.Mini;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Generic sub-GUI for {@code GPFlags} flags that take a string parameter, with a
 * caller-supplied list of parameter choices. State is read and written via
 * {@link GPFlagsBridge}.
 * <p>
 * Layout (27 slots):
 * <pre>
 * Info (4), choices at each {@link Choice#slot()}, Back (18), Disable (22)
 * </pre>
 * Clicking a choice sets the flag with that parameter, even when the current effective
 * value already matches it. Clicking {@code Disable} turns the flag off. {@code Back}
 * returns to the parent {@link ClaimFlagsGUI}.
 */
public class GPFlagChoiceGUI extends BaseGUI {

    /**
     * populateInventory sets the info item before the choices and sets Back and Disable after
     * them, so a Choice placed on slot 4 hides the info item, while one on slot 18 or 22 is itself
     * overwritten. handleClick tests Back and Disable first, so a choice on either of those slots
     * never fires.
     */
    static final int INFO_SLOT = 4;
    static final int BACK_SLOT = 18;
    static final int DISABLE_SLOT = 22;

    /**
     * parameter is the value passed to GPFlagsBridge and compared case-insensitively with the
     * active value; slot is a raw inventory index; description lines are appended to the item's
     * lore as given.
     */
    public record Choice(String parameter, String displayName, Material material, int slot,
            List<String> description) {
    }

    private final Object claim;
    private final String claimId;
    private final String flagName;
    private final String menuTitle;
    private final String promptSummary;
    private final List<Choice> choices;
    private final int returnPage;

    private boolean flagEnabled;
    /**
     * Defaults to true so that no "inherited" line appears when no state could be read.
     */
    private boolean flagExplicit = true;
    /**
     * Always trimmed and never null, which keeps the equalsIgnoreCase and isEmpty checks safe.
     */
    private String activeValue = "";

    public GPFlagChoiceGUI(GUIManager manager, Player player, Object claim, String claimId,
            String flagName, String menuTitle, String promptSummary, List<Choice> choices,
            int returnPage) {
        super(manager, player, "claim-flags-choice");
        this.claim = claim;
        this.claimId = claimId;
        this.flagName = flagName;
        this.menuTitle = menuTitle;
        this.promptSummary = promptSummary;
        // Takes a snapshot, so later changes to the caller's list do not affect the menu;
        // List.copyOf throws NullPointerException on a null list or null element.
        this.choices = List.copyOf(choices);
        // A negative page is clamped, e.g. -3 becomes 0.
        this.returnPage = Math.max(0, returnPage);
        loadState();
    }

    private void loadState() {
        Optional<GPFlagsBridge.ClaimFlagState> stateOpt =
                GPFlagsBridge.getEffectiveFlagState(claim, flagName);
        if (stateOpt.isPresent()) {
            GPFlagsBridge.ClaimFlagState state = stateOpt.get();
            this.flagEnabled = state.isEnabled();
            this.flagExplicit = state.isExplicit();
            this.activeValue = state.getParameters() != null ? state.getParameters().trim() : "";
        } else {
            this.flagEnabled = false;
            this.flagExplicit = true;
            this.activeValue = "";
        }
    }

    public String getFlagName() {
        return flagName;
    }

    @Override
    public Inventory createInventory() {
        inventory = Mini.createInventory(null, 27, colorize(menuTitle));
        populateInventory();
        return inventory;
    }

    private void populateInventory() {
        fillEmpty(createFiller());
        inventory.setItem(INFO_SLOT, createInfoItem());
        for (Choice choice : choices) {
            inventory.setItem(choice.slot(), createChoiceItem(choice));
        }
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW, "&c&lBack",
                List.of("&7Return to Claim Flags")));
        inventory.setItem(DISABLE_SLOT, createDisableItem());
    }

    private ItemStack createInfoItem() {
        String claimName = plugin.getClaimDataStore().getCustomName(claimId)
                .orElse("Claim " + claimId);
        List<String> lore = new ArrayList<>();
        lore.add("&7Claim: &f" + claimName);
        // An enabled flag with a parameter shows it via formatLabel, e.g. "NORTH" becomes "North";
        // an enabled flag without one shows just "Enabled".
        if (flagEnabled && !activeValue.isEmpty()) {
            lore.add("&7Current: &a" + formatLabel(activeValue));
        } else if (flagEnabled) {
            lore.add("&7Current: &aEnabled");
        } else {
            lore.add("&7Current: &cDisabled");
        }
        if (!flagExplicit) lore.add("&7(inherited from world/server)");
        lore.add("");
        lore.add("&7" + promptSummary);
        return createItem(Material.BOOK, "&b&l" + flagName + " Flag", lore);
    }

    private ItemStack createChoiceItem(Choice choice) {
        // A disabled flag marks no choice as selected, even if a stale parameter was read.
        boolean selected = flagEnabled
                && choice.parameter().equalsIgnoreCase(activeValue);
        String title = selected ? "&a&l\u2713 " + choice.displayName() : "&e&l" + choice.displayName();

        List<String> lore = new ArrayList<>();
        lore.add(selected ? "&aCurrently active" : "&7Not selected");
        if (!choice.description().isEmpty()) {
            lore.add("");
            lore.addAll(choice.description());
        }
        lore.add("");
        // A selected value inherited from world or server config still invites a click, which
        // stores it on the claim itself.
        if (selected && flagExplicit) {
            lore.add("&7Already selected");
        } else if (selected) {
            lore.add("&eClick to set explicitly on this claim");
        } else {
            lore.add("&eClick to set " + choice.displayName());
        }

        ItemStack item = createItem(choice.material(), title, lore, selected);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Hides every attribute and enchantment tooltip line on the choice item.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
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
            lore.add("&7" + flagName + " is currently disabled");
            lore.add("&7for this claim.");
            return createItem(Material.GRAY_DYE, "&7&l" + flagName + " Disabled", lore);
        }
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled first so no item can be taken or placed, whichever slot was clicked.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots outside the 27 top slots (the player's own inventory, or -999 for outside the
        // window) are ignored before any sound plays.
        if (slot < 0 || slot >= inventory.getSize()) return;

        playClickSound();

        if (slot == BACK_SLOT) {
            manager.openGUI(player, new ClaimFlagsGUI(manager, player, claim, claimId, returnPage));
            return;
        }

        if (slot == DISABLE_SLOT) {
            if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) return;
            // Runs after the permission check, so a player without permission still gets that
            // check's response for a disabled flag.
            if (!flagEnabled) return; // Already disabled, nothing to do.
            if (GPFlagsBridge.setFlagState(claimId, flagName, false, player)) {
                plugin.getMessages().send(player, "flags.toggled",
                        "{flag}", flagName, "{state}", "disabled");
                refresh();
            } else {
                plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
            }
            return;
        }

        // Only the first choice whose slot matches is applied; filler slots match nothing and do
        // nothing.
        for (Choice choice : choices) {
            if (choice.slot() != slot) continue;
            if (!ClaimFlagsGUI.checkModifyPermission(plugin, player, claim, flagName)) return;
            if (GPFlagsBridge.setFlagState(claimId, flagName, true, player, choice.parameter())) {
                plugin.getMessages().send(player, "flags.toggled",
                        "{flag}", flagName, "{state}", "enabled (" + choice.displayName() + ")");
                refresh();
            } else {
                plugin.getMessages().send(player, "flags.toggle-failed", "{flag}", flagName);
            }
            return;
        }
    }

    private void refresh() {
        // State is reloaded before redrawing so the items reflect what was stored, and clear
        // removes items from the previous draw.
        loadState();
        inventory.clear();
        populateInventory();
    }

    /** Lowercases a parameter token and capitalizes its first letter for display. */
    static String formatLabel(String raw) {
        // Null or blank input yields ""; otherwise, for example, "  fRoM " trims and lowercases to
        // "from", then returns "From".
        if (raw == null || raw.isBlank()) return "";
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
