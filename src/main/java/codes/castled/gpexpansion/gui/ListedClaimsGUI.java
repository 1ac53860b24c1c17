/*
 * Builds a paged 54-slot chest menu of the viewer's rentals, claim sale listings and mailbox
 * listings, and turns clicks on it into filter changes, page moves, listing edits, teleports,
 * evictions and two-step cancellations. Rows are built off the main thread by loadRows from the
 * market store and the claim data store into ListingRow objects. They are then handed to the
 * player's entity thread, which opens or repaints the inventory. The filter, page and optional
 * parent claim id are saved to GUIStateTracker each time rows are loaded, and are passed through
 * openAsyncWithState so that returning from the edit screen restores the same view. Without a
 * parent id, several mailboxes under one claim collapse into one group row, and clicking that row
 * reopens this menu scoped to that claim.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.market.MarketListing;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Unified "My Listed Claims" browser.
 * Top-level (no parent): shows rentals, sell listings, and consolidated mailbox groups.
 * Child view (parentClaimFilter != null): shows the listings of a single claim, with mailboxes listed individually.
 */
public class ListedClaimsGUI extends BaseGUI {

    // Filter types, cycled by the filter button
    public enum FilterType {
        /**
         * Declaration order is the cycle order used by next() and the line order of the filter
         * button's lore: ALL, RENTALS, MAILBOXES, SELL, then back to ALL.
         */
        ALL("All Listings"),
        RENTALS("Rentals"),
        MAILBOXES("Mailboxes (For Sale & Sold)"),
        SELL("Sell Listings");

        private final String displayName;

        FilterType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Wraps past the last constant: SELL has ordinal 3, (3 + 1) % 4 = 0, so the result is ALL.
         */
        public FilterType next() {
            FilterType[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    // Control row slots
    private static final int PREV_PAGE_SLOT = 45;
    /**
     * The bottom row of the 54-slot inventory spans slots 45 to 53; back, filter and market sit in
     * its middle, and the page arrows sit at its two ends.
     */
    private static final int BACK_SLOT = 48;
    private static final int FILTER_SLOT = 49;
    private static final int MARKET_SLOT = 50;
    private static final int NEXT_PAGE_SLOT = 53;

    // Content area slots (4 rows × 7 columns = 28 items per page)
    private static final int[] ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * MAILBOX_GROUP is produced only in the final flattening step of loadRows, and it stands for
     * two or more mailbox rows under one parent claim.
     */
    private enum RowKind {
        RENTAL,
        SELL,
        MAILBOX_FOR_SALE,
        MAILBOX_SOLD,
        MAILBOX_GROUP
    }

    /**
     * Mutable holder filled field by field in loadRows; any display field left null is skipped
     * when the lore is built.
     */
    private static final class ListingRow {

        RowKind kind;
        /**
         * Prefixed by source ("rent:", "rentsign:", "sell:", "mbsale:", "mbsold:", "mbgroup:") so
         * the same id coming from two sources gives distinct keys; it is compared with
         * armedCancelKey.
         */
        String uniqueKey;
        /**
         * Main claim id used for the title name, the Claim ID lore line, teleporting, mailbox
         * grouping and the claim-options fallback.
         */
        String parentClaimId;
        String targetId; // Claim, subclaim or mailbox id targeted by actions
        String claimName;
        MarketListing listing;
        String counterpartyName;
        String priceDisplay;
        String statusDisplay;
        String locationDisplay;
        /**
         * When true, shift-click runs an eviction command instead of arming a listing cancel.
         */
        boolean requiresEvict;
        /**
         * Set only for sold mailboxes whose eviction time has passed; it changes only the
         * shift-click lore text.
         */
        boolean evictionReadyToFinalize;
        /**
         * Group counters are filled only on MAILBOX_GROUP rows; the other kinds keep these
         * defaults.
         */
        int groupCount = 1;
        int groupForSaleCount = 0;
        int groupSoldCount = 0;
    }

    private final GPBridge gp;
    /**
     * Null in the top-level view; a value switches to the child view, which changes the title and
     * the back button, stops mailbox grouping and limits every source to that claim id.
     */
    private final String parentClaimFilter;
    private final Runnable backAction;

    private FilterType currentFilter = FilterType.ALL;
    private int currentPage = 0;
    /**
     * uniqueKey of the row waiting for a second shift-click to confirm a cancel; reset by page
     * changes, reloads and any non-shift row click.
     */
    private String armedCancelKey = null;

    /**
     * Rows currently shown; after the first load they are replaced only on the player's thread,
     * inside reloadAndRefresh.
     */
    private final List<ListingRow> rows = new ArrayList<>();

    public ListedClaimsGUI(GUIManager manager, Player player, String parentClaimFilter, Runnable backAction) {
        super(manager, player, "listed-claims");
        this.gp = new GPBridge();
        // Blank and null both become null, so the rest of the class only has to test for null.
        this.parentClaimFilter = parentClaimFilter != null && !parentClaimFilter.isBlank() ? parentClaimFilter : null;
        this.backAction = backAction;
    }

    /**
     * Opens with the default ALL filter on the first page.
     */
    public static void openAsync(GUIManager manager, Player player, String parentClaimFilter, Runnable backAction) {
        openAsyncWithState(manager, player, parentClaimFilter, null, 0, backAction);
    }

    /**
     * Construction and row loading run asynchronously; filterType is an enum constant name as
     * produced by FilterType.name(), and any unknown name leaves the filter at ALL.
     */
    public static void openAsyncWithState(GUIManager manager, Player player, String parentClaimFilter, String filterType, int page, Runnable backAction) {
        SchedulerAdapter.runAsyncNow(manager.getPlugin(), () -> {
            ListedClaimsGUI gui = new ListedClaimsGUI(manager, player, parentClaimFilter, backAction);
            if (filterType != null) {
                try {
                    gui.currentFilter = FilterType.valueOf(filterType);
                } catch (IllegalArgumentException ignored) {
                    // Keep default filter on invalid values
                }
            } else if (parentClaimFilter != null) {
                // A parent view opened without a filter name uses ALL, the same as the field
                // default.
                gui.currentFilter = FilterType.ALL;
            }
            // Negative pages become 0; the filter and page must be set before loadRows, because
            // loadRows reads the filter.
            gui.currentPage = Math.max(0, page);
            // Rows are filled before the GUI is handed to the player's thread, so no other thread
            // reads this list while it is being built.
            gui.loadRows(gui.rows);
            // Saving state and opening the inventory happen on the player's entity thread, after
            // the asynchronous load has finished.
            SchedulerAdapter.runEntity(manager.getPlugin(), player, () -> {
                GUIStateTracker.saveState(player, GUIStateTracker.GUIType.LISTED_CLAIMS, null,
                    gui.currentFilter.name(), gui.currentPage, gui.parentClaimFilter);
                manager.openGUI(player, gui);
            }, null);
        });
    }

    /**
     * Clears any armed cancel, loads into a fresh list asynchronously, then swaps it in and clamps
     * the page on the player's thread. For example, with 30 rows and 28 slots the last page is (29
     * / 28) = 1; if the reload returns 28 rows, the last page becomes 27 / 28 = 0, so page 1 is
     * pulled back to 0.
     */
    private void reloadAndRefresh() {
        armedCancelKey = null;
        SchedulerAdapter.runAsyncNow(plugin, () -> {
            List<ListingRow> loaded = new ArrayList<>();
            loadRows(loaded);
            SchedulerAdapter.runEntity(plugin, player, () -> {
                rows.clear();
                rows.addAll(loaded);
                // With no rows, (0 - 1) / 28 truncates toward zero to 0, so the last page is never
                // negative.
                int maxPage = Math.max(0, (rows.size() - 1) / ENTRY_SLOTS.length);
                if (currentPage > maxPage) currentPage = maxPage;
                GUIStateTracker.saveState(player, GUIStateTracker.GUIType.LISTED_CLAIMS, null,
                    currentFilter.name(), currentPage, parentClaimFilter);
                // Repaints only when the inventory already exists; otherwise the new rows are
                // simply kept for the next paint.
                if (inventory != null) {
                    populateInventory();
                }
            }, null);
        });
    }

    /**
     * Rebuilds rows from scratch into the given list; a reload fills a new list that replaces the
     * shown rows on the player's thread. Order: database rentals, vacant sign rentals, sell
     * listings, then mailbox rows or groups in the order their parent was first seen.
     */
    private void loadRows(List<ListingRow> rows) {
        // The target list is emptied first, so a caller may pass a list that already holds rows.
        rows.clear();
        MarketManager mm = plugin.getMarketManager();
        ClaimDataStore ds = plugin.getClaimDataStore();
        // Without a market manager the view stays empty, and database rentals are not shown
        // either.
        if (mm == null) return;

        UUID viewerId = player.getUniqueId();
        // One timestamp is shared by every status comparison, so all rows in one load agree on
        // what counts as expired.
        long now = System.currentTimeMillis();

        // Owned claim ids (main claims only)
        Set<String> ownedClaimIds = new HashSet<>();
        // Maps each subclaim id to its main claim id; sold mailboxes are later traced to their
        // owning claim through it.
        Map<String, String> subToParent = new HashMap<>();
        for (Object claim : gp.getClaimsFor(player)) {
            // Subdivisions are skipped here because their ids are collected through getSubclaims
            // of their main claim.
            if (gp.isSubdivision(claim)) continue;
            String mainId = gp.getClaimId(claim).orElse(null);
            if (mainId == null) continue;
            ownedClaimIds.add(mainId);
            for (Object sub : gp.getSubclaims(claim)) {
                gp.getClaimId(sub).ifPresent(subId -> subToParent.put(subId, mainId));
            }
        }

        // Gather Listings grouped by status category
        List<ListingRow> directRows = new ArrayList<>();
        // Insertion order keeps mailbox rows and groups in the order their parent claim was first
        // seen.
        Map<String, List<ListingRow>> mailboxRowsByParent = new LinkedHashMap<>();

        // Separate rental/sell signs mapped by claim ID, and collect mailbox listings
        Map<String, MarketListing> rentListingsByClaim = new HashMap<>();
        List<MarketListing> sellListings = new ArrayList<>();
        List<MarketListing> mailboxListings = new ArrayList<>();

        for (MarketListing listing : mm.store().listings()) {
            if (listing == null || listing.claimId() == null) continue;

            // A listing belongs to its display claim when one is set, otherwise to its own claim
            // id; ownership and the parent filter both use this id.
            String displayId = listing.displayClaimId() != null ? listing.displayClaimId() : listing.claimId();
            // A listing counts as the viewer's if the viewer is its owner or owns its display
            // claim.
            boolean owned = (listing.owner() != null && listing.owner().equals(viewerId)) || ownedClaimIds.contains(displayId);
            if (!owned) continue;

            if (parentClaimFilter != null && !parentClaimFilter.equals(displayId)) continue;

            switch (listing.type()) {
                // putIfAbsent keeps only the first rent listing met for each claim, in store
                // iteration order.
                case RENT -> rentListingsByClaim.putIfAbsent(listing.claimId(), listing);
                case SELL -> sellListings.add(listing);
                case MAILBOX -> mailboxListings.add(listing);
            }
        }

        // --- Merge Signs & Database Rentals based on filter ---
        if (currentFilter == FilterType.ALL || currentFilter == FilterType.RENTALS) {
            // Handle Active Rentals in Database
            Set<String> handledRentalClaims = new HashSet<>();
            for (Map.Entry<String, ClaimDataStore.RentalData> entry : ds.getAllRentals().entrySet()) {
                String claimId = entry.getKey();
                ClaimDataStore.RentalData rental = entry.getValue();
                // Database rentals are shown only for main claims the viewer owns, whoever owns
                // the listing.
                if (claimId == null || rental == null || !ownedClaimIds.contains(claimId)) continue;
                if (parentClaimFilter != null && !parentClaimFilter.equals(claimId)) continue;

                // Recorded so the sign pass below does not add a second row for the same claim.
                handledRentalClaims.add(claimId);
                // May be null when a database rental has no rent sign; then price and location
                // stay empty and the row offers neither edit nor cancel.
                MarketListing listing = rentListingsByClaim.get(claimId);

                ListingRow row = new ListingRow();
                row.kind = RowKind.RENTAL;
                row.uniqueKey = "rent:" + claimId;
                row.parentClaimId = claimId;
                row.targetId = claimId;
                row.claimName = ds.getCustomName(claimId).orElse("Claim #" + claimId);
                row.listing = listing;
                row.counterpartyName = playerName(rental.renter);
                row.priceDisplay = listing != null ? mm.formatListingPrice(listing) : null;
                row.locationDisplay = listing != null ? listing.world() + " (" + listing.x() + ", " + listing.y() + ", " + listing.z() + ")" : null;

                ClaimDataStore.EvictionData ev = ds.getEviction(claimId).orElse(null);
                boolean active = rental.expiry > now;
                // Only a rental whose expiry is still ahead requires eviction; an expired rental
                // with a listing falls through to the cancel action on shift-click.
                row.requiresEvict = active;
                // An eviction record takes precedence over the active or expired status.
                if (ev != null) {
                    if (now >= ev.effectiveAt) {
                        row.statusDisplay = "&cEviction Notice Complete";
                    } else {
                        // Example: 90,061,000 ms remaining is 90,061 s, which formatShort renders
                        // as "1d 1h".
                        row.statusDisplay = "&cEvicting &7(" + formatShort(ev.effectiveAt - now) + " left)";
                    }
                } else if (active) {
                    row.statusDisplay = "&aActive &7(expires in " + formatShort(rental.expiry - now) + ")";
                } else {
                    row.statusDisplay = "&eExpired";
                }
                directRows.add(row);
            }

            // Handle Vacant Rentals listed by Sign (not in database)
            for (Map.Entry<String, MarketListing> entry : rentListingsByClaim.entrySet()) {
                String claimId = entry.getKey();
                // Claims already shown from the database are skipped, so only rent signs without a
                // database rental remain.
                if (handledRentalClaims.contains(claimId)) continue;
                MarketListing listing = entry.getValue();

                ListingRow row = new ListingRow();
                row.kind = RowKind.RENTAL;
                // Keyed by listing id rather than claim id, so it never matches a database
                // rental's "rent:" key.
                row.uniqueKey = "rentsign:" + listing.id();
                row.parentClaimId = claimId;
                row.targetId = claimId;
                row.claimName = ds.getCustomName(claimId).orElse("Claim #" + claimId);
                row.listing = listing;
                row.priceDisplay = mm.formatListingPrice(listing);
                // Hidden listings are still shown to their owner, with a grey status.
                row.statusDisplay = listing.hidden() ? "&7Available &8(Hidden)" : "&aAvailable For Rent";
                row.locationDisplay = listing.world() + " (" + listing.x() + ", " + listing.y() + ", " + listing.z() + ")";
                row.requiresEvict = false;
                directRows.add(row);
            }
        }

        // --- Add Claim Sale Listings based on filter ---
        if (currentFilter == FilterType.ALL || currentFilter == FilterType.SELL) {
            for (MarketListing listing : sellListings) {
                String claimId = listing.claimId();
                ListingRow row = new ListingRow();
                row.kind = RowKind.SELL;
                row.uniqueKey = "sell:" + listing.id();
                row.parentClaimId = claimId;
                row.targetId = claimId;
                row.claimName = ds.getCustomName(claimId).orElse("Claim #" + claimId);
                row.listing = listing;
                row.priceDisplay = mm.formatListingPrice(listing);
                row.statusDisplay = listing.hidden() ? "&7For Sale &8(Hidden)" : "&aAvailable For Sale";
                row.locationDisplay = listing.world() + " (" + listing.x() + ", " + listing.y() + ", " + listing.z() + ")";
                row.requiresEvict = false;
                directRows.add(row);
            }
        }

        // --- Add Mailbox Listings (for sale, and sold) based on filter ---
        if (currentFilter == FilterType.ALL || currentFilter == FilterType.MAILBOXES) {
            // Mailboxes actively for sale
            for (MarketListing listing : mailboxListings) {
                // Mailbox rows group under the display claim when one is set, otherwise under the
                // listing's claim id.
                String parentId = listing.displayClaimId() != null ? listing.displayClaimId() : listing.claimId();
                ListingRow row = new ListingRow();
                row.kind = RowKind.MAILBOX_FOR_SALE;
                row.uniqueKey = "mbsale:" + listing.id();
                row.parentClaimId = parentId;
                // The mailbox's own id is kept as the target, used for its label and eviction
                // commands.
                row.targetId = listing.claimId();
                row.claimName = ds.getCustomName(parentId).orElse("Claim #" + parentId);
                row.listing = listing;
                row.priceDisplay = mm.formatListingPrice(listing);
                row.statusDisplay = listing.hidden() ? "&7For Sale &8(Hidden)" : "&aFor Sale";
                row.locationDisplay = listing.world() + " (" + listing.x() + ", " + listing.y() + ", " + listing.z() + ")";
                row.requiresEvict = false;
                mailboxRowsByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row);
            }

            // Mailboxes sold in the database
            for (Map.Entry<String, UUID> mb : ds.getAllMailboxes().entrySet()) {
                String mbId = mb.getKey();
                UUID buyerId = mb.getValue();
                if (mbId == null || buyerId == null) continue;
                // Mailboxes the viewer bought are skipped; only mailboxes sold to others in the
                // viewer's claims are listed.
                if (buyerId.equals(viewerId)) continue;

                // Skip mailboxes that are still listed for sale
                if (mm.isMailboxStillForSale(mbId)) continue;

                String parentId = subToParent.get(mbId);
                // Ids starting with "v:" are not found among subclaim ids, so their parent is
                // resolved through the market manager.
                if (parentId == null && mbId.startsWith("v:")) {
                    parentId = mm.resolveParentClaimId(mbId, null);
                }
                // Drops mailboxes whose parent cannot be found or belongs to a claim the viewer
                // does not own.
                if (parentId == null || !ownedClaimIds.contains(parentId)) continue;
                if (parentClaimFilter != null && !parentClaimFilter.equals(parentId)) continue;

                ListingRow row = new ListingRow();
                row.kind = RowKind.MAILBOX_SOLD;
                row.uniqueKey = "mbsold:" + mbId;
                row.parentClaimId = parentId;
                row.targetId = mbId;
                row.claimName = ds.getCustomName(parentId).orElse("Claim #" + parentId);
                row.counterpartyName = playerName(buyerId);
                row.requiresEvict = true;

                // The container location is preferred and the sign location is the fallback; with
                // neither, or with no loaded world, the location line is left out.
                Location loc = ds.getMailboxContainerLocation(mbId).or(() -> ds.getMailboxSignLocation(mbId)).orElse(null);
                if (loc != null && loc.getWorld() != null) {
                    row.locationDisplay = loc.getWorld().getName() + " (" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")";
                }

                ClaimDataStore.EvictionData ev = ds.getEviction(mbId).orElse(null);
                if (ev != null) {
                    if (now >= ev.effectiveAt) {
                        // Only this flag changes the lore to "finalize now"; the shift-click still
                        // runs the same evict mailbox command.
                        row.evictionReadyToFinalize = true;
                        row.statusDisplay = "&aEviction Ready to Finalize";
                    } else {
                        row.statusDisplay = "&cEvicting &7(" + formatShort(ev.effectiveAt - now) + " left)";
                    }
                } else {
                    row.statusDisplay = "&dSold Mailbox";
                }
                mailboxRowsByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row);
            }
        }

        // Compile flat rows list
        rows.addAll(directRows);
        // Mailbox entries are appended after all rental and sale rows, one parent claim at a time.
        for (Map.Entry<String, List<ListingRow>> entry : mailboxRowsByParent.entrySet()) {
            String parentId = entry.getKey();
            List<ListingRow> group = entry.getValue();

            // Only the top-level view condenses, and only when a parent has two or more mailbox
            // rows; a single row is shown as is.
            if (parentClaimFilter == null && group.size() > 1) {
                // Condensed group row
                ListingRow condensed = new ListingRow();
                condensed.kind = RowKind.MAILBOX_GROUP;
                condensed.uniqueKey = "mbgroup:" + parentId;
                condensed.parentClaimId = parentId;
                condensed.targetId = parentId;
                condensed.claimName = ds.getCustomName(parentId).orElse("Claim #" + parentId);
                condensed.groupCount = group.size();
                // Every row that is not MAILBOX_SOLD counts as for sale, so the two counters
                // always add up to groupCount.
                for (ListingRow r : group) {
                    if (r.kind == RowKind.MAILBOX_SOLD) condensed.groupSoldCount++;
                    else condensed.groupForSaleCount++;
                }
                rows.add(condensed);
            } else {
                // Show individual rows if only 1 mailbox, or if a parent filter is active (displaying child view)
                rows.addAll(group);
            }
        }
    }

    /**
     * Names are looked up through the offline player record; when no name is known the first 8
     * characters of the UUID string are shown.
     */
    private String playerName(UUID uuid) {
        if (uuid == null) return "Unknown";
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
    }

    /**
     * Shows the two largest units: 3,725,000 ms is 3,725 s, so hours = 1 and minutes = 125 / 60 =
     * 2, giving "1h 2m". Days drop minutes and hours drop seconds; anything under one second, or
     * zero or negative, gives "0s".
     */
    private static String formatShort(long ms) {
        if (ms <= 0) return "0s";
        long sec = ms / 1000;
        long days = sec / 86400;
        long hours = (sec % 86400) / 3600;
        long mins = (sec % 3600) / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + mins + "m";
        if (mins > 0) return mins + "m";
        return sec + "s";
    }

    @Override
    public Inventory createInventory() {
        String title;
        if (parentClaimFilter != null) {
            // The child view title names the parent claim by its custom name, falling back to
            // "Claim #" plus the id.
            String parentName = plugin.getClaimDataStore().getCustomName(parentClaimFilter)
                .orElse("Claim #" + parentClaimFilter);
            title = getString("title-child", "&6&lMailboxes in {claim}")
                .replace("{claim}", parentName);
        } else {
            title = getString("title", "&6&lListed Claims");
        }
        // 54 slots match the six-row layout that the slot constants assume.
        inventory = createBaseInventoryWithTitle(title, 54);
        populateInventory();
        return inventory;
    }

    /**
     * Repaints everything from rows and the current page; inventory must already exist.
     */
    private void populateInventory() {
        inventory.clear();
        fillBorder(createFiller());

        inventory.setItem(BACK_SLOT, createBackItem());
        inventory.setItem(FILTER_SLOT, createFilterItem());

        // handleClick checks the same two conditions, so slot 50 does nothing when the button is
        // absent.
        if (plugin.getConfigManager().isMarketEnabled() && player.hasPermission("griefprevention.claim.market")) {
            inventory.setItem(MARKET_SLOT, createMarketShortcutItem());
        }

        if (currentPage > 0) {
            inventory.setItem(PREV_PAGE_SLOT, createPrevPageItem());
        }

        int maxPage = Math.max(0, (rows.size() - 1) / ENTRY_SLOTS.length);
        if (currentPage < maxPage) {
            inventory.setItem(NEXT_PAGE_SLOT, createNextPageItem());
        }

        // Example: on page 1, start is 28, so rows 28 to 55 fill the 28 entry slots, stopping
        // early at the end of rows.
        int start = currentPage * ENTRY_SLOTS.length;
        for (int i = 0; i < ENTRY_SLOTS.length && start + i < rows.size(); i++) {
            inventory.setItem(ENTRY_SLOTS[i], createRowItem(rows.get(start + i)));
        }
    }

    private ItemStack createFilterItem() {
        List<String> lore = new ArrayList<>();
        for (FilterType ft : FilterType.values()) {
            boolean active = ft == currentFilter;
            // Each filter is listed, and the active one is marked with a green arrow.
            lore.add((active ? "&a▸ " : "&7  ") + ft.getDisplayName());
        }
        lore.add("");
        lore.add("&eClick to cycle filter");
        return createItem(
            Material.HOPPER,
            "&6&lFilter: &e" + currentFilter.getDisplayName(),
            lore
        );
    }

    private ItemStack createMarketShortcutItem() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Browse public listings or send");
        lore.add("&7remote mailbox gifts and letters.");
        lore.add("");
        lore.add("&e▸ Click to open Claim Market");
        return createItem(Material.EMERALD, "&a&lOpen Claim Market", lore);
    }

    private ItemStack createBackItem() {
        String hint = parentClaimFilter != null
            ? "&7Return to all listed claims"
            : "&7Return to previous menu";
        return createItem(Material.ARROW, "&c&lBack", List.of(hint));
    }

    private ItemStack createPrevPageItem() {
        // total is the page count; with 30 rows it is (29 / 28) + 1 = 2. currentPage is 0-based,
        // so on the second page the lore reads "Page 1/2", naming the page the arrow leads to.
        int total = Math.max(1, ((rows.size() - 1) / ENTRY_SLOTS.length) + 1);
        return createItem(Material.ARROW, "&e&l« Previous Page",
            List.of("&7Page " + currentPage + "/" + total));
    }

    private ItemStack createNextPageItem() {
        int total = Math.max(1, ((rows.size() - 1) / ENTRY_SLOTS.length) + 1);
        // currentPage + 2 is the 1-based number of the next page: from page 0 it reads "Page 2/…".
        return createItem(Material.ARROW, "&e&lNext Page »",
            List.of("&7Page " + (currentPage + 2) + "/" + total));
    }

    private ItemStack createRowItem(ListingRow row) {
        // Group rows get their own item showing the for-sale and sold counts and the drill-down
        // hint.
        if (row.kind == RowKind.MAILBOX_GROUP) {
            List<String> lore = new ArrayList<>();
            lore.add("&7Claim ID: &f#" + row.parentClaimId);
            lore.add("&7Total Mailboxes: &e" + row.groupCount);
            if (row.groupForSaleCount > 0) {
                lore.add("&7  • For Sale: &a" + row.groupForSaleCount);
            }
            if (row.groupSoldCount > 0) {
                lore.add("&7  • Sold: &d" + row.groupSoldCount);
            }
            lore.add("");
            lore.add("&a▸ Left-click to view " + row.groupCount + " mailboxes");
            if (player.hasPermission("griefprevention.claim.teleport")) {
                lore.add("&b▸ Right-click to teleport to claim");
            }
            ItemStack item = createClaimIconItem(row.parentClaimId, Material.ENDER_CHEST,
                "&d" + row.claimName + " &7(&e" + row.groupCount + " Mailboxes&7)", lore, false);
            // The stack size mirrors the mailbox count, held within 1 to 64.
            item.setAmount(Math.max(1, Math.min(64, row.groupCount)));
            return item;
        }

        MarketManager mm = plugin.getMarketManager();
        // MAILBOX_GROUP returned above, but the switch must still cover it to be exhaustive.
        Material fallback = switch (row.kind) {
            case RENTAL -> Material.CLOCK;
            case SELL -> Material.GOLD_BLOCK;
            case MAILBOX_FOR_SALE -> Material.CHEST;
            case MAILBOX_SOLD, MAILBOX_GROUP -> Material.ENDER_CHEST;
        };

        String typeLabel = switch (row.kind) {
            case RENTAL -> "&bRental";
            case SELL -> "&6Claim For Sale";
            case MAILBOX_FOR_SALE -> "&dMailbox For Sale";
            case MAILBOX_SOLD, MAILBOX_GROUP -> "&dSold Mailbox";
        };

        List<String> lore = new ArrayList<>();
        lore.add("&7Claim ID: &f#" + row.parentClaimId);
        if (row.kind == RowKind.MAILBOX_FOR_SALE || row.kind == RowKind.MAILBOX_SOLD) {
            lore.add("&7Mailbox: &f" + mm.formatMailboxLabel(row.targetId));
        }
        lore.add("&7Type: " + typeLabel);

        if (row.counterpartyName != null) {
            String role = row.kind == RowKind.RENTAL ? "Renter" : "Buyer";
            lore.add("&7" + role + ": &f" + row.counterpartyName);
        }
        if (row.priceDisplay != null) {
            lore.add("&7Price: &a" + row.priceDisplay);
        }
        if (row.statusDisplay != null) {
            lore.add("&7Status: " + row.statusDisplay);
        }
        if (row.locationDisplay != null) {
            lore.add("&7Location: &f" + row.locationDisplay);
        }

        lore.add("");
        // Armed state picks the confirm text below and is also passed to createClaimIconItem as
        // its last argument.
        boolean armed = row.uniqueKey.equals(armedCancelKey);
        if (row.listing != null) {
            lore.add("&a▸ Left-click to edit price & settings");
        }
        if (player.hasPermission("griefprevention.claim.teleport")) {
            lore.add("&b▸ Right-click to teleport");
        }
        // Eviction takes precedence over cancel, in the same order handleRowClick checks them.
        if (row.requiresEvict) {
            if (row.evictionReadyToFinalize) {
                lore.add("&c▸ Shift-click to [EVICT] (finalize now)");
            } else {
                lore.add("&c▸ Shift-click to [EVICT]");
            }
        } else if (row.listing != null) {
            if (armed) {
                lore.add("&c&l▸ Shift-click again to confirm [CANCEL]");
            } else {
                lore.add("&c▸ Shift-click to [CANCEL] listing");
            }
        }

        String displayTitle = switch (row.kind) {
            case RENTAL, SELL, MAILBOX_GROUP -> "&6" + row.claimName;
            case MAILBOX_FOR_SALE -> "&d" + row.claimName + " &7(Mailbox For Sale)";
            // counterpartyName is always set for sold mailboxes because playerName never returns
            // null.
            case MAILBOX_SOLD -> "&d" + row.claimName + " &7(" + row.counterpartyName + "'s Mailbox)";
        };

        return createClaimIconItem(row.parentClaimId, fallback, displayTitle, lore, armed);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots of the player's own inventory are 54 and up, so they match no control or entry
        // slot and end at the slot lookup below.
        int slot = event.getRawSlot();
        playClickSound();

        if (slot == BACK_SLOT) {
            if (parentClaimFilter != null) {
                // Return to top-level — reopen without the parent filter.
                openAsyncWithState(manager, player, null, currentFilter.name(), 0, backAction);
            } else if (backAction != null) {
                backAction.run();
            } else {
                manager.openMainMenu(player);
            }
            return;
        }

        if (slot == FILTER_SLOT) {
            // Filtering happens inside loadRows, so changing the filter needs a full reload rather
            // than a repaint.
            currentFilter = currentFilter.next();
            currentPage = 0;
            reloadAndRefresh();
            return;
        }

        // Conditions are checked again because the slot is a border filler when the button is not
        // shown.
        if (slot == MARKET_SLOT && plugin.getConfigManager().isMarketEnabled()
            && player.hasPermission("griefprevention.claim.market")) {
            manager.openClaimMarket(player);
            return;
        }

        // Page moves only repaint from the current rows; they clear the armed cancel so it cannot
        // carry over to a row on another page.
        if (slot == PREV_PAGE_SLOT && currentPage > 0) {
            currentPage--;
            armedCancelKey = null;
            populateInventory();
            return;
        }
        if (slot == NEXT_PAGE_SLOT) {
            int maxPage = Math.max(0, (rows.size() - 1) / ENTRY_SLOTS.length);
            if (currentPage < maxPage) {
                currentPage++;
                armedCancelKey = null;
                populateInventory();
            }
            return;
        }

        // Maps the clicked slot to its position in ENTRY_SLOTS; border and control slots give -1.
        int slotIdx = -1;
        for (int i = 0; i < ENTRY_SLOTS.length; i++) {
            if (ENTRY_SLOTS[i] == slot) {
                slotIdx = i;
                break;
            }
        }
        if (slotIdx < 0) return;
        // Example: on page 1, slot 19 is position 7, so the row index is 28 + 7 = 35.
        int index = currentPage * ENTRY_SLOTS.length + slotIdx;
        // Empty entry slots past the last row are ignored.
        if (index >= rows.size()) return;

        ListingRow row = rows.get(index);
        handleRowClick(event, row);
    }

    private void handleRowClick(InventoryClickEvent event, ListingRow row) {
        // On a group row, a plain right-click teleports and every other click, shift included,
        // opens the child view.
        if (row.kind == RowKind.MAILBOX_GROUP) {
            if (isRightClick(event) && !event.isShiftClick()) {
                if (player.hasPermission("griefprevention.claim.teleport")) {
                    player.closeInventory();
                    plugin.getClaimCommand().teleportToClaim(player, row.parentClaimId);
                } else {
                    plugin.getMessages().send(player, "general.no-permission");
                }
                return;
            }
            // Default action: drill into the parent claim's mailbox list
            openAsyncWithState(manager, player, row.parentClaimId,
                FilterType.MAILBOXES.name(), 0, backAction);
            return;
        }

        // Shift-clicks are handled first and never reach the teleport or edit actions.
        if (event.isShiftClick()) {
            if (row.requiresEvict) {
                // The inventory is closed before the eviction command runs.
                player.closeInventory();
                if (row.kind == RowKind.MAILBOX_SOLD) {
                    // Run eviction targeted explicitly at the specific mailbox
                    plugin.getClaimCommand().run(player, "claim", "claim",
                        new String[]{"evict", "mailbox", row.targetId});
                } else {
                    // Evict rented claim using standard command
                    plugin.getClaimCommand().run(player, "claim", "claim",
                        new String[]{"evict", row.parentClaimId});
                }
                return;
            }
            if (row.listing != null) {
                // The first shift-click arms this row and repaints; a second shift-click on the
                // same row cancels. Shift-clicking a different row re-arms that row instead.
                if (!row.uniqueKey.equals(armedCancelKey)) {
                    armedCancelKey = row.uniqueKey;
                    populateInventory();
                    return;
                }
                armedCancelKey = null;
                // Every row with a listing, rental signs included, is cancelled through
                // removeForSaleListing by listing id, then reloaded.
                plugin.getMarketManager().removeForSaleListing(player, row.listing.id());
                reloadAndRefresh();
            }
            return;
        }

        // Any non-shift click disarms a pending cancel.
        armedCancelKey = null;

        if (isRightClick(event)) {
            if (player.hasPermission("griefprevention.claim.teleport")) {
                player.closeInventory();
                plugin.getClaimCommand().teleportToClaim(player, row.parentClaimId);
            } else {
                plugin.getMessages().send(player, "general.no-permission");
            }
            return;
        }

        if (isLeftClick(event) && row.listing != null) {
            // The view state is copied into locals so the return callback reopens this exact
            // filter, page and parent as they were at click time.
            String savedParent = parentClaimFilter;
            String savedFilter = currentFilter.name();
            int savedPage = currentPage;
            manager.openMarketListingEdit(player, row.listing,
                () -> openAsyncWithState(manager, player, savedParent, savedFilter, savedPage, backAction));
        } else if (isLeftClick(event) && row.parentClaimId != null) {
            // Fallback: if no listing attached, open ClaimOptionsGUI by parent id
            gp.findClaimById(row.parentClaimId).ifPresent(claim -> {
                manager.openClaimOptions(player, claim, row.parentClaimId);
            });
        }
    }
}
