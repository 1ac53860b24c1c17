/*
 * Builds and drives a 27-slot chest editor for one market listing: price, market visibility,
 * teleport permission, note, claim settings, removal and a back button. populateInventory draws
 * every button from the listing's current state. handleClick changes that same listing object in
 * place. Toggles write it through the market store and redraw the open inventory. Price and note
 * edits close the inventory, collect input elsewhere, and reopen the editor through reopenSelf.
 * Removal takes two clicks, tracked by the confirmRemove field, which a click on any other slot
 * disarms.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.market.MarketListing;
import codes.castled.gpexpansion.market.MarketManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Full in-game editor for a single market listing.
 *
 * Layout (27-slot GUI): summary in slot 4; price, visibility, teleport,
 * note, claim settings and remove in slots 10-12 and 14-16; back in slot 22.
 */
public class MarketListingEditGUI extends BaseGUI {

    /**
     * A 27-slot inventory is three rows of nine. Slot 4 is the top-middle cell and slot 22 the
     * bottom-middle cell. Slots 10-12 and 14-16 sit on either side of the middle-row centre, slot
     * 13, which holds no button.
     */
    private static final int SUMMARY_SLOT         = 4;
    private static final int PRICE_SLOT           = 10;
    private static final int VISIBILITY_SLOT      = 11;
    private static final int TELEPORT_SLOT        = 12;
    private static final int NOTE_SLOT            = 14;
    private static final int GLOBAL_SETTINGS_SLOT = 15;
    private static final int REMOVE_SLOT          = 16;
    private static final int BACK_SLOT            = 22;

    /**
     * The same listing instance is shown and changed by the click handlers, so each redraw
     * reflects the last toggle without loading it again.
     */
    private final MarketListing listing;
    /**
     * May be null. Back then falls back to the claim market, and a completed removal leaves the
     * inventory closed.
     */
    private final Runnable backAction;
    private final GPBridge gp;

    /** Set true after the player clicks Remove once, cleared on any other action. */
    private boolean confirmRemove = false;

    public MarketListingEditGUI(GUIManager manager,
                                 Player player,
                                 MarketListing listing,
                                 Runnable backAction) {
        super(manager, player, "market-listing-edit");
        this.listing    = listing;
        this.backAction = backAction;
        // Used here only to look up the claim when the global settings button is clicked.
        this.gp         = new GPBridge();
    }

    @Override
    public Inventory createInventory() {
        // Listings without a display claim id show "?" in the title, summary and chat messages
        // alike.
        String displayId = listing.displayClaimId() != null ? listing.displayClaimId() : "?";
        // The {id} replacement only matters for a configured title, because the default text
        // already has the id built in.
        String title = getString("title", "&6&lEdit Listing &7(#" + displayId + ")")
                .replace("{id}", displayId);
        // The inventory field must be assigned before populateInventory, because that method
        // writes straight into it.
        inventory = createBaseInventoryWithTitle(title, 27);
        populateInventory();
        return inventory;
    }

    private void populateInventory() {
        // Clearing first lets handleClick call this again to redraw the open inventory in place
        // after a toggle, with no stale items left behind.
        inventory.clear();
        // The border filler goes in before the buttons, so any button in a slot the border also
        // covers replaces the filler.
        fillBorder(createFiller());

        inventory.setItem(SUMMARY_SLOT,         createSummaryItem());
        inventory.setItem(PRICE_SLOT,           createPriceItem());
        inventory.setItem(VISIBILITY_SLOT,      createVisibilityItem());
        inventory.setItem(TELEPORT_SLOT,        createTeleportItem());
        inventory.setItem(NOTE_SLOT,            createNoteItem());
        inventory.setItem(GLOBAL_SETTINGS_SLOT, createGlobalSettingsItem());
        inventory.setItem(REMOVE_SLOT,          createRemoveOrEvictItem());
        inventory.setItem(BACK_SLOT,            createBackItem());
    }

    private ItemStack createSummaryItem() {
        MarketManager mm = plugin.getMarketManager();
        String displayId = listing.displayClaimId() != null ? listing.displayClaimId() : "?";
        // Uses a stored custom name if one exists. Otherwise the name is built from the id, e.g.
        // "Claim #42".
        String claimName = plugin.getClaimDataStore().getCustomName(displayId)
                .orElse("Claim #" + displayId);

        // Switch expressions over an enum must cover every constant, so adding a listing type will
        // not compile until both switches handle it.
        String typeLabel = switch (listing.type()) {
            case RENT    -> "Claim Rental";
            case SELL    -> "Claim For Sale";
            case MAILBOX -> "Mailbox For Sale";
        };

        Material fallback = switch (listing.type()) {
            case RENT    -> Material.CLOCK;
            case SELL    -> Material.GOLD_BLOCK;
            case MAILBOX -> Material.CHEST;
        };

        List<String> lore = new ArrayList<>();
        lore.add("&7Type: &f" + typeLabel);
        lore.add("&7Claim ID: &f#" + displayId);
        // The mailbox line appears only for mailbox listings that also carry a claimId.
        if (listing.type() == MarketListing.Type.MAILBOX && listing.claimId() != null) {
            lore.add("&7Mailbox: &f" + mm.formatMailboxLabel(listing.claimId()));
        }
        lore.add("&7Price: &a" + mm.formatListingPrice(listing));
        lore.add("&7Sign: &f" + listing.world() + " @ " +
                listing.x() + ", " + listing.y() + ", " + listing.z());

        if (listing.owner() != null) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(listing.owner());
            // If the server knows no name for the owner, this shows the first 8 characters of the
            // UUID string, the hex group before its first dash.
            String ownerName = op.getName() != null ? op.getName() : listing.owner().toString().substring(0, 8);
            lore.add("&7Seller: &f" + ownerName);
        }

        lore.add("&7Market Visibility: " + (listing.hidden()        ? "&cHidden" : "&aListed"));
        lore.add("&7Market Teleport: "   + (listing.allowTeleport() ? "&aAllowed" : "&cDisabled"));
        if (listing.note() != null && !listing.note().isBlank()) {
            lore.add("&7Note: &f\"" + listing.note() + "\"");
        }

        return createClaimIconItem(displayId, fallback, "&6&l" + claimName, lore, false);
    }

    // ─── Price ────────────────────────────────────────────────────────────────

    private ItemStack createPriceItem() {
        MarketManager mm = plugin.getMarketManager();
        List<String> lore = new ArrayList<>();
        lore.add("&7Current Price: &a" + mm.formatListingPrice(listing));
        lore.add("");
        lore.add("&7Updates both the Claim Market");
        lore.add("&7and the physical sign in-world.");
        lore.add("&7Supports shorthand: &f500&7, &f2.5k&7, &f1m");
        lore.add("");
        lore.add("&e▸ Click to set new price");
        return createItem(Material.GOLD_INGOT, "&e&lEdit Price", lore);
    }

    // ─── Visibility ───────────────────────────────────────────────────────────

    private ItemStack createVisibilityItem() {
        // The button shows the opposite of the hidden flag, so a hidden listing gets a gray dye
        // and a "show on market" prompt.
        boolean visible = !listing.hidden();
        List<String> lore = new ArrayList<>();
        lore.add("&7Status: " + (visible
                ? "&aVisible on Claim Market"
                : "&cHidden (In-Person Sign Only)"));
        lore.add("");
        lore.add("&7Controls whether buyers can discover");
        lore.add("&7this sign in &f/claim market&7.");
        lore.add("&8(Separate from Global Claim List)");
        lore.add("");
        lore.add("&e▸ Click to " + (visible ? "hide from market" : "show on market"));
        return createItem(visible ? Material.LIME_DYE : Material.GRAY_DYE,
                "&a&lMarket Visibility", lore, visible);
    }

    // ─── Teleport ─────────────────────────────────────────────────────────────

    private ItemStack createTeleportItem() {
        // The per-listing flag and the server-wide config flag are shown separately. A click only
        // flips the listing flag, and a disabled global setting just adds a warning line.
        boolean globalAllowed  = plugin.getConfigManager().isMarketTeleportAllowed();
        boolean listingAllowed = listing.allowTeleport();

        List<String> lore = new ArrayList<>();
        lore.add("&7Listing Setting: " + (listingAllowed ? "&aAllowed" : "&cDisabled"));
        if (!globalAllowed) lore.add("&c(Disabled server-wide in config.yml)");
        lore.add("");
        lore.add("&7Allow prospective buyers to preview");
        lore.add("&7this claim directly from the Market.");
        lore.add("");
        lore.add("&e▸ Click to toggle teleport");
        return createItem(listingAllowed ? Material.ENDER_PEARL : Material.BARRIER,
                "&b&lAllow Market Teleport", lore);
    }

    // ─── Note ─────────────────────────────────────────────────────────────────

    private ItemStack createNoteItem() {
        // A null note and a blank note count the same here and in the click handler, so the
        // right-click hint appears exactly when right-click would clear something.
        boolean hasNote = listing.note() != null && !listing.note().isBlank();
        List<String> lore = new ArrayList<>();
        if (hasNote) {
            lore.add("&7Current Note:");
            lore.add("&f\"" + listing.note() + "\"");
        } else {
            lore.add("&7Current Note: &8None");
        }
        lore.add("");
        lore.add("&7Add a short tagline shown on your");
        lore.add("&7listing card in the Claim Market.");
        lore.add("");
        lore.add("&a▸ Left-click to edit in chat");
        if (hasNote) lore.add("&c▸ Right-click to clear note");
        return createItem(Material.WRITABLE_BOOK, "&d&lMarket Note", lore);
    }

    // ─── Global Claim Settings ────────────────────────────────────────────────

    private ItemStack createGlobalSettingsItem() {
        String displayId = listing.displayClaimId();
        // The null check comes first, so the data store is never asked about a null id.
        boolean publicListed = displayId != null && plugin.getClaimDataStore().isPublicListed(displayId);
        List<String> lore = new ArrayList<>();
        lore.add("&7Global List: " + (publicListed ? "&aPublic" : "&7Not Public"));
        lore.add("");
        lore.add("&7Customize the claim's icon, name,");
        lore.add("&7description, spawn point, and");
        lore.add("&7Global Claim List settings.");
        lore.add("");
        lore.add("&e▸ Click to open Global Claim Settings");
        return createItem(Material.ENDER_EYE, "&d&lClaim Appearance & Global Settings", lore);
    }

    // ─── Remove / Evict ───────────────────────────────────────────────────────

    private ItemStack createRemoveOrEvictItem() {
        MarketManager mm = plugin.getMarketManager();

        // While a rental has an active renter, this button becomes an eviction entry point. The
        // click handler checks the same condition again, so the action matches the state at click
        // time.
        if (listing.type() == MarketListing.Type.RENT && mm.isListingCurrentlyRented(listing)) {
            List<String> lore = new ArrayList<>();
            lore.add("&cThis claim currently has an active renter.");
            lore.add("&7You must complete an eviction notice");
            lore.add("&7before removing the rental sign.");
            lore.add("");
            lore.add("&e▸ Click to start or check eviction");
            return createItem(Material.REDSTONE_BLOCK, "&c&lEvict Renter", lore);
        }

        // Only reached when eviction does not apply. The armed state swaps the TNT for a red
        // confirmation button.
        if (confirmRemove) {
            List<String> lore = new ArrayList<>();
            lore.add("&cAre you sure?");
            lore.add("&7This will break the physical sign");
            lore.add("&7and remove the listing from the market.");
            lore.add("");
            lore.add("&c&l▸ Click again to confirm removal");
            return createItem(Material.RED_TERRACOTTA, "&c&lConfirm Remove Listing", lore, true);
        }

        List<String> lore = new ArrayList<>();
        lore.add("&7Removes this listing from the market");
        lore.add("&7and deletes the physical sign.");
        lore.add("");
        lore.add("&c▸ Click to remove listing");
        return createItem(Material.TNT, "&c&lRemove Listing", lore);
    }

    // ─── Back ─────────────────────────────────────────────────────────────────

    private ItemStack createBackItem() {
        return createItem(Material.ARROW, "&c&lBack", List.of("&7Return to previous menu"));
    }

    // ─── Reopen self ──────────────────────────────────────────────────────────

    private void reopenSelf() {
        // Passed as the completion and cancel callback for the price and note inputs. Both close
        // this inventory first, so the editor has to be opened again.
        manager.openMarketListingEdit(player, listing, backAction);
    }

    // ─── Click handling ───────────────────────────────────────────────────────

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots 0-26 are this inventory. A click in the player's own inventory has a raw slot
        // of 27 or more, so it matches no button. It still plays the sound, disarms removal and
        // goes through the permission check.
        int slot = event.getRawSlot();
        playClickSound();

        MarketManager mm = plugin.getMarketManager();

        // Reset confirm flag on any slot other than Remove.
        if (slot != REMOVE_SLOT) confirmRemove = false;

        // Back is handled before the permission check, so a player who lost management rights can
        // still leave the menu.
        if (slot == BACK_SLOT) {
            if (backAction != null) backAction.run();
            else manager.openClaimMarket(player);
            return;
        }

        // Permission is checked on each click, not only when the menu opens. A player who fails it
        // gets a message and the menu closes.
        if (!mm.canManageListing(player, listing)) {
            plugin.getMessages().send(player, "general.no-permission");
            player.closeInventory();
            return;
        }

        // ── Price ─────────────────────────────────────────────────────────────
        if (slot == PRICE_SLOT) {
            player.closeInventory();
            // A null price is pre-filled as an empty string in the sign input.
            String current = listing.ecoAmount() != null ? listing.ecoAmount() : "";
            // On submit, the price update receives reopenSelf as its callback. Cancelling reopens
            // the editor directly.
            SignInputGUI.openAmount(plugin, player, current, "New price (e.g. 2.5k)",
                    input -> mm.updateListingPrice(player, listing, input, this::reopenSelf),
                    this::reopenSelf);
            return;
        }

        // ── Market Visibility toggle ───────────────────────────────────────────
        if (slot == VISIBILITY_SLOT) {
            // Each toggle follows the same steps: flip the flag, put the listing back in the
            // store, save if anything changed, tell the player, then redraw in place.
            listing.hidden(!listing.hidden());
            mm.store().put(listing);
            mm.store().saveIfDirty();
            plugin.getMessages().send(player,
                    listing.hidden() ? "market.visibility-off" : "market.visibility-on",
                    "{id}", listing.displayClaimId() != null ? listing.displayClaimId() : "?");
            populateInventory();
            return;
        }

        // ── Teleport toggle ───────────────────────────────────────────────────
        if (slot == TELEPORT_SLOT) {
            // Flips only this listing's flag. The server-wide teleport setting is read for display
            // and is never changed here.
            listing.allowTeleport(!listing.allowTeleport());
            mm.store().put(listing);
            mm.store().saveIfDirty();
            plugin.getMessages().send(player,
                    listing.allowTeleport() ? "market.teleport-toggled-on" : "market.teleport-toggled-off",
                    "{id}", listing.displayClaimId() != null ? listing.displayClaimId() : "?");
            populateInventory();
            return;
        }

        // ── Note: right-click clears, left-click prompts ──────────────────────
        if (slot == NOTE_SLOT) {
            // A right-click on an empty note does not return here. It falls through to the chat
            // prompt, just like a left-click.
            if (isRightClick(event) && listing.note() != null && !listing.note().isBlank()) {
                listing.note(null);
                mm.store().put(listing);
                mm.store().saveIfDirty();
                plugin.getMessages().send(player, "market.note-cleared");
                populateInventory();
                return;
            }
            player.closeInventory();
            // The configured limit is raised to at least 20. A setting of 10 becomes 20, and 100
            // stays 100.
            int maxLen = Math.max(20, plugin.getConfigManager().getMarketMaxNoteLength());
            plugin.getChatPromptManager().begin(player,
                    "market.note-prompt", new String[]{"{max}", String.valueOf(maxLen)},
                    text -> {
                        // Longer input is cut, not rejected. With a limit of 100, a 150-character
                        // message keeps its first 100 characters.
                        String trimmed = text.length() > maxLen ? text.substring(0, maxLen) : text;
                        listing.note(trimmed);
                        mm.store().put(listing);
                        mm.store().saveIfDirty();
                        plugin.getMessages().send(player, "market.note-updated");
                        reopenSelf();
                    },
                    this::reopenSelf);
            return;
        }

        // ── Global Claim Settings ─────────────────────────────────────────────
        if (slot == GLOBAL_SETTINGS_SLOT) {
            String displayId = listing.displayClaimId();
            // Without a display id the click does nothing, and the editor stays open.
            if (displayId == null) return;
            var claimOpt = gp.findClaimById(displayId);
            // If no claim matches, the player gets a not-found message and the editor stays open.
            if (claimOpt.isEmpty()) {
                plugin.getMessages().send(player, "claim.not-found", "{id}", displayId);
                return;
            }
            manager.openGlobalClaimSettings(player, claimOpt.get(), displayId);
            return;
        }

        // ── Remove / Evict ────────────────────────────────────────────────────
        if (slot == REMOVE_SLOT) {
            // For a rented listing this runs the claim command as if the player typed "evict" with
            // the listing's claimId. With no claimId, the inventory just closes.
            if (listing.type() == MarketListing.Type.RENT && mm.isListingCurrentlyRented(listing)) {
                player.closeInventory();
                if (listing.claimId() != null) {
                    plugin.getClaimCommand().run(player, "claim", "claim",
                            new String[]{"evict", listing.claimId()});
                }
                return;
            }
            // The first click only arms the confirmation and redraws. Since clicks on other slots
            // clear the flag, removal needs two Remove clicks in a row.
            if (!confirmRemove) {
                confirmRemove = true;
                populateInventory();
                return;
            }
            // Second click — perform the actual removal.
            confirmRemove = false;
            player.closeInventory();
            // Removal is requested by listing id. The player then returns through backAction when
            // one exists.
            mm.removeForSaleListing(player, listing.id());
            if (backAction != null) backAction.run();
        }
    }
}
