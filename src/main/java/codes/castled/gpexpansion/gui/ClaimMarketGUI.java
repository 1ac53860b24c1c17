/*
 * Runs a paged 54-slot market browser that lists claim, rental and mailbox listings, or the
 * viewer's own mailboxes for sending mail, with filter, sort and search controls. Cards are built
 * off the main thread by loadEntries, filtered by matchesSearch and sorted; they are then swapped
 * in on the player's entity thread, where populateInventory draws one page of them. The filter,
 * sort, page, search query and card list form the shared state behind both drawing and click
 * handling. handleClick maps a raw slot back to a control or a card, and each change either
 * repaints the current cards or reloads them. Actions that leave the menu pass a callback that
 * reopens it through openAsyncWithState with the saved filter and page.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.market.MarketListing;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.sign.ExternalSignConflicts;
import codes.castled.gpexpansion.util.ClaimGeometryUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Market browser showing claims for rent or sale.
 */
public class ClaimMarketGUI extends BaseGUI {

    /**
     * Control slots sit in the top and bottom border rows of the 9-wide grid; they must never
     * coincide with any ENTRY_SLOTS value, because handleClick checks the controls before it looks
     * for a card.
     */
    private static final int INFO_SLOT = 4;
    private static final int PREV_PAGE_SLOT = 45;
    private static final int SEARCH_SLOT = 47;
    private static final int BACK_SLOT = 48;
    private static final int FILTER_SLOT = 49;
    private static final int SORT_SLOT = 50;
    private static final int LISTED_SHORTCUT_SLOT = 51;
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * Market views in the order the filter button cycles through; each constant carries the label
     * and icon shown for it.
     */
    public enum FilterType {
        ALL_AVAILABLE("All Available", Material.EMERALD),
        FOR_RENT("Claims For Rent", Material.CLOCK),
        FOR_SALE("Claims For Sale", Material.GOLD_BLOCK),
        MAILBOXES_FOR_SALE("Mailboxes For Sale", Material.CHEST),
        SEND_MAIL("Send Gift / Letter", Material.WRITABLE_BOOK),
        MY_LISTINGS("My Listings", Material.BOOK);

        private final String displayName;
        private final Material icon;

        FilterType(String displayName, Material icon) {
            this.displayName = displayName;
            this.icon = icon;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Material getIcon() {
            return icon;
        }

        /**
         * Moves forward with wrap-around and skips SEND_MAIL while mail is disabled; for example,
         * with mail off, MAILBOXES_FOR_SALE (ordinal 3) goes past SEND_MAIL (4) to MY_LISTINGS
         * (5), and MY_LISTINGS wraps to ALL_AVAILABLE. The loop ends because at most one constant
         * is skipped.
         */
        public FilterType next(boolean mailEnabled) {
            FilterType[] values = values();
            int idx = (ordinal() + 1) % values.length;
            while (!mailEnabled && values[idx] == SEND_MAIL) {
                idx = (idx + 1) % values.length;
            }
            return values[idx];
        }

        /**
         * Mirror of next: adding values.length before the modulo keeps the index non-negative, so
         * ALL_AVAILABLE steps back to MY_LISTINGS, and with mail off MY_LISTINGS steps past
         * SEND_MAIL to MAILBOXES_FOR_SALE.
         */
        public FilterType previous(boolean mailEnabled) {
            FilterType[] values = values();
            int idx = (ordinal() - 1 + values.length) % values.length;
            while (!mailEnabled && values[idx] == SEND_MAIL) {
                idx = (idx - 1 + values.length) % values.length;
            }
            return values[idx];
        }
    }

    /**
     * Card orders applied at the end of loadEntries; only clicks on the sort button cycle it, and
     * the value is kept across filter changes.
     */
    public enum SortMode {
        NEWEST("Newest First"),
        PRICE_ASC("Lowest Price"),
        PRICE_DESC("Highest Price"),
        AREA_DESC("Largest Area");

        private final String displayName;

        SortMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Wraps from AREA_DESC back to NEWEST.
         */
        public SortMode next() {
            SortMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * The 28 inner slots of rows 1 to 4, columns 1 to 7, so one page holds 28 cards. The paging
     * math everywhere divides by this length, and the array index of a slot plus currentPage * 28
     * gives the card index.
     */
    private static final int[] ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * One displayable entry built by loadEntries: exactly one of listing or mailbox is set by its
     * constructor, and the mutable fields hold values computed once so that drawing, searching and
     * sorting do not query the stores again.
     */
    private static final class MarketCard {
        final MarketListing listing;
        final MarketManager.MailboxEntry mailbox;
        String displayClaimId;
        String title;
        String ownerName;
        String description;
        String priceDisplay;
        String locationDisplay;
        /**
         * Claim area for sorting and lore; it is 1 for mailbox listings and stays 0 when no claim
         * could be looked up.
         */
        int area;
        boolean ownListing;
        boolean rentedByViewer;
        boolean currentlyRented;

        MarketCard(MarketListing listing) {
            this.listing = listing;
            this.mailbox = null;
        }

        MarketCard(MarketManager.MailboxEntry mailbox) {
            this.listing = null;
            this.mailbox = mailbox;
        }
    }

    /**
     * Per-viewer view state; openAsyncWithState restores filter and page, and the navigation
     * handlers save it to GUIStateTracker whenever it changes.
     */
    private FilterType currentFilter = FilterType.ALL_AVAILABLE;
    private SortMode currentSort = SortMode.NEWEST;
    private int currentPage = 0;
    private String searchQuery;
    /**
     * The list shown on screen, read by populateInventory and handleClick; reloadAndRefresh only
     * replaces its contents on the player's thread.
     */
    private final List<MarketCard> cards = new ArrayList<>();
    private final GPBridge gp;

    public ClaimMarketGUI(GUIManager manager, Player player, String searchQuery) {
        super(manager, player, "claim-market");
        this.gp = new GPBridge();
        this.searchQuery = searchQuery;
        // Takes the configured default sort, trimmed and upper-cased, so " price_asc " selects
        // PRICE_ASC; an unknown name leaves NEWEST in place.
        String defSort = plugin.getConfigManager().getMarketDefaultSort();
        if (defSort != null) {
            try {
                this.currentSort = SortMode.valueOf(defSort.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public static void openAsync(GUIManager manager, Player player, String searchQuery) {
        openAsyncWithState(manager, player, searchQuery, null, 0);
    }

    /**
     * Builds the menu and loads its cards on an async thread, then saves the state and opens the
     * inventory on the player's entity thread. The filter name must match a constant exactly; an
     * unknown name, or SEND_MAIL while mail is off, keeps ALL_AVAILABLE. A negative page becomes
     * 0.
     */
    public static void openAsyncWithState(GUIManager manager, Player player, String searchQuery, String filterType, int page) {
        SchedulerAdapter.runAsyncNow(manager.getPlugin(), () -> {
            ClaimMarketGUI gui = new ClaimMarketGUI(manager, player, searchQuery);
            boolean mailEnabled = manager.getPlugin().getConfigManager().isMarketMailEnabled();
            if (filterType != null) {
                try {
                    FilterType parsed = FilterType.valueOf(filterType);
                    if (parsed != FilterType.SEND_MAIL || mailEnabled) {
                        gui.currentFilter = parsed;
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            // Only the lower bound is applied here; a page beyond the loaded cards draws the
            // controls without any cards.
            gui.currentPage = Math.max(0, page);
            gui.loadEntries(gui.cards);
            SchedulerAdapter.runEntity(manager.getPlugin(), player, () -> {
                GUIStateTracker.saveState(player, GUIStateTracker.GUIType.CLAIM_MARKET, gui.searchQuery, gui.currentFilter.name(), gui.currentPage);
                manager.openGUI(player, gui);
            }, null);
        });
    }

    /**
     * Reloads into a fresh list off the main thread so the displayed cards are not changed while a
     * click may be reading them. The swap, the page clamp and the redraw then run together on the
     * player's thread.
     */
    private void reloadAndRefresh() {
        SchedulerAdapter.runAsyncNow(plugin, () -> {
            List<MarketCard> loaded = new ArrayList<>();
            loadEntries(loaded);
            SchedulerAdapter.runEntity(plugin, player, () -> {
                cards.clear();
                cards.addAll(loaded);
                // Last valid page index; for example, 57 cards give (57 - 1) / 28 = 2, so pages 0
                // to 2. For 0 cards, (0 - 1) / 28 truncates to 0, so one empty page remains.
                int maxPage = Math.max(0, (cards.size() - 1) / ENTRY_SLOTS.length);
                if (currentPage > maxPage) currentPage = maxPage;
                GUIStateTracker.saveState(player, GUIStateTracker.GUIType.CLAIM_MARKET, searchQuery, currentFilter.name(), currentPage);
                // Skips drawing when the inventory has not been created yet; createInventory draws
                // the cards itself once it runs.
                if (inventory != null) populateInventory();
            }, null);
        });
    }

    /**
     * Rebuilds the cards for the current filter, sort and search into the given list, and runs off
     * the main thread; a reload fills a new list that replaces the shown cards on the player's thread.
     * With no market manager, or with mail disabled under SEND_MAIL, the list stays empty.
     */
    private void loadEntries(List<MarketCard> cards) {
        cards.clear();
        MarketManager mm = plugin.getMarketManager();
        if (mm == null) return;

        // Mail mode lists only the viewer's own mailboxes and returns before sorting, so those
        // cards keep the order collectOwnedMailboxes gives; the comparators below read
        // card.listing, which is only set on listing cards.
        if (currentFilter == FilterType.SEND_MAIL) {
            if (!plugin.getConfigManager().isMarketMailEnabled()) return;
            List<MarketManager.MailboxEntry> mailboxes = mm.collectOwnedMailboxes(player, true, null);
            for (MarketManager.MailboxEntry entry : mailboxes) {
                MarketCard card = new MarketCard(entry);
                card.displayClaimId = entry.parentClaimId();
                card.title = entry.displayName();
                card.ownerName = entry.ownerName();
                card.locationDisplay = entry.worldName() + " (" + entry.x() + ", " + entry.y() + ", " + entry.z() + ")";
                card.ownListing = entry.ownerId().equals(player.getUniqueId());
                if (matchesSearch(card)) {
                    cards.add(card);
                }
            }
            return;
        }

        // Admins can see hidden listings in the public filters; MY_LISTINGS shows hidden listings
        // to their owners anyway.
        boolean isAdmin = player.hasPermission("griefprevention.claim.market.admin") || player.hasPermission("griefprevention.admin");
        for (MarketListing listing : mm.store().listings()) {
            if (listing == null || listing.claimId() == null) continue;

            // A listing counts as the viewer's own when its recorded owner is the viewer or when
            // GriefPrevention reports the viewer as owner of the display claim; that claim is only
            // looked up when the first check fails.
            boolean isOwn = (listing.owner() != null && listing.owner().equals(player.getUniqueId()))
                    || (listing.displayClaimId() != null && gp.findClaimById(listing.displayClaimId())
                            .map(c -> gp.isOwner(c, player.getUniqueId()))
                            .orElse(false));

            if (currentFilter == FilterType.MY_LISTINGS) {
                if (!isOwn) continue;
            } else {
                if (listing.hidden() && !isAdmin) continue;
                // SEND_MAIL and MY_LISTINGS never reach this switch, so they need no case;
                // ALL_AVAILABLE accepts every listing type.
                switch (currentFilter) {
                    case FOR_RENT -> { if (listing.type() != MarketListing.Type.RENT) continue; }
                    case FOR_SALE -> { if (listing.type() != MarketListing.Type.SELL) continue; }
                    case MAILBOXES_FOR_SALE -> { if (listing.type() != MarketListing.Type.MAILBOX) continue; }
                    case ALL_AVAILABLE -> {}
                }
            }

            UUID activeRenter = mm.getListingActiveRenter(listing);
            boolean rented = activeRenter != null;
            boolean rentedByMe = rented && activeRenter.equals(player.getUniqueId());

            // Outside MY_LISTINGS, a listing rented by someone else is removed; one rented by the
            // viewer stays visible so the viewer can extend the rental.
            if (currentFilter != FilterType.MY_LISTINGS && rented && !rentedByMe) continue;

            // The display claim ID takes precedence over the listing's own claim ID; IDs starting
            // with "v:" are not looked up in GriefPrevention.
            String displayId = listing.displayClaimId() != null ? listing.displayClaimId() : listing.claimId();
            Optional<Object> claimOpt = (displayId != null && !displayId.startsWith("v:"))
                    ? gp.findClaimById(displayId) : Optional.empty();

            // Drops listings whose looked-up claim no longer exists; a "v:" ID passes with an
            // empty claim, so its area stays 0 and the owner name falls back to the listing owner
            // or "Unknown".
            if (displayId != null && !displayId.startsWith("v:") && claimOpt.isEmpty()) continue;

            MarketCard card = new MarketCard(listing);
            card.displayClaimId = displayId;
            card.ownListing = isOwn;
            card.currentlyRented = rented;
            card.rentedByViewer = rentedByMe;
            card.priceDisplay = mm.formatListingPrice(listing);
            card.locationDisplay = listing.world() + " (" + listing.x() + ", " + listing.y() + ", " + listing.z() + ")";

            // Uses the custom name from the claim data store when there is one, otherwise "Claim
            // #" followed by the ID.
            String baseName = displayId != null ? plugin.getClaimDataStore().getCustomName(displayId).orElse("Claim #" + displayId) : "Claim";
            if (listing.type() == MarketListing.Type.MAILBOX) {
                card.title = "Mailbox in " + baseName;
            } else {
                card.title = baseName;
            }

            if (listing.owner() != null) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(listing.owner());
                // If the server knows no name for the UUID, the first 8 characters of its string
                // form, up to the first hyphen, are shown instead.
                card.ownerName = op.getName() != null ? op.getName() : listing.owner().toString().substring(0, 8);
            } else if (claimOpt.isPresent()) {
                card.ownerName = ClaimGeometryUtil.getOwnerName(claimOpt.get());
            } else {
                card.ownerName = "Unknown";
            }

            if (displayId != null) {
                card.description = plugin.getClaimDataStore().getDescription(displayId).orElse(null);
            }

            if (listing.type() == MarketListing.Type.MAILBOX) {
                card.area = 1;
            } else if (claimOpt.isPresent()) {
                card.area = ClaimGeometryUtil.getClaimArea(claimOpt.get());
            }

            if (matchesSearch(card)) {
                cards.add(card);
            }
        }

        // Ties are resolved by a second key: equal prices put newer listings first, and equal
        // areas put the cheaper listing first. NEWEST has no tiebreak, and List.sort is stable, so
        // equal timestamps keep store order.
        Comparator<MarketCard> comparator = switch (currentSort) {
            case NEWEST -> Comparator.<MarketCard>comparingLong(c -> c.listing.createdAt()).reversed();
            case PRICE_ASC -> Comparator.<MarketCard>comparingDouble(c -> c.listing.numericPrice())
                    .thenComparing(Comparator.comparingLong((MarketCard c) -> c.listing.createdAt()).reversed());
            case PRICE_DESC -> Comparator.<MarketCard>comparingDouble(c -> c.listing.numericPrice()).reversed()
                    .thenComparing(Comparator.comparingLong((MarketCard c) -> c.listing.createdAt()).reversed());
            case AREA_DESC -> Comparator.<MarketCard>comparingInt(c -> c.area).reversed()
                    .thenComparingDouble(c -> c.listing.numericPrice());
        };
        cards.sort(comparator);
    }

    /**
     * Treats a null or blank query as matching everything; otherwise it looks for a
     * case-insensitive substring in the card fields, then in listing or mailbox fields. For
     * example, "spawn" matches a title of "Mailbox in Spawn Shop". The first hit returns.
     */
    private boolean matchesSearch(MarketCard card) {
        if (searchQuery == null || searchQuery.isBlank()) return true;
        String q = searchQuery.toLowerCase(Locale.ROOT);
        if (card.displayClaimId != null && card.displayClaimId.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (card.title != null && card.title.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (card.ownerName != null && card.ownerName.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (card.description != null && card.description.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (card.listing != null) {
            if (card.listing.claimId() != null && card.listing.claimId().toLowerCase(Locale.ROOT).contains(q)) return true;
            if (card.listing.note() != null && card.listing.note().toLowerCase(Locale.ROOT).contains(q)) return true;
            if (card.listing.world() != null && card.listing.world().toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        if (card.mailbox != null) {
            if (card.mailbox.mailboxId().toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    @Override
    public Inventory createInventory() {
        // Shows the search title with the raw query substituted for {query} while a non-blank
        // search is active.
        String title = searchQuery != null && !searchQuery.isBlank()
                ? getString("title-search", "&a&lClaim Market - \"{query}\"")
                  .replace("{query}", searchQuery)
                : getString("title", "&a&lClaim Market");
        inventory = createBaseInventoryWithTitle(title, 54);
        populateInventory();
        return inventory;
    }

    /**
     * Redraws the whole page from the current state, so every handler that changes the filter,
     * page or cards calls it (directly or through reloadAndRefresh) rather than patching single
     * slots.
     */
    private void populateInventory() {
        inventory.clear();
        fillBorder(createFiller());
        inventory.setItem(INFO_SLOT, createInfoItem());
        inventory.setItem(BACK_SLOT, createBackItem());
        inventory.setItem(SEARCH_SLOT, createSearchItem());
        inventory.setItem(FILTER_SLOT, createFilterItem());
        // Mail cards are not sorted, so the sort button is hidden in SEND_MAIL mode, and
        // handleClick ignores that slot there.
        if (currentFilter != FilterType.SEND_MAIL) {
            inventory.setItem(SORT_SLOT, createSortItem());
        }
        if (player.hasPermission("griefprevention.claim.listed")) {
            inventory.setItem(LISTED_SHORTCUT_SLOT, createListedShortcutItem());
        }
        if (currentPage > 0) {
            inventory.setItem(PREV_PAGE_SLOT, createPrevPageItem());
        }
        int maxPage = Math.max(0, (cards.size() - 1) / ENTRY_SLOTS.length);
        if (currentPage < maxPage) {
            inventory.setItem(NEXT_PAGE_SLOT, createNextPageItem());
        }

        int start = currentPage * ENTRY_SLOTS.length;
        // Stops at the end of the list, so the last page leaves its remaining entry slots empty.
        for (int i = 0; i < ENTRY_SLOTS.length && start + i < cards.size(); i++) {
            MarketCard card = cards.get(start + i);
            inventory.setItem(ENTRY_SLOTS[i], card.mailbox != null ? createMailboxMailItem(card) : createListingItem(card));
        }
    }

    private ItemStack createInfoItem() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Browse claims & mailboxes available");
        lore.add("&7to rent or buy across the server.");
        lore.add("");
        lore.add("&6How to list your claim or mailbox:");
        // Shows the sell sign header that ExternalSignConflicts prefers, falling back to "[Sell]".
        String sellHeader = ExternalSignConflicts.preferredSellInputHeader(plugin, false, "[Sell]");
        lore.add("&7• Place a &f[Rent]&7, &f" + sellHeader + "&7, or &f[Mailbox]&7 sign");
        lore.add("&7  or use Setup Wizards in &f/claim options&7.");
        lore.add("&7• &fShift-click&7 your listing (or click");
        lore.add("&7  &fManage My Listings&7) to edit its price,");
        lore.add("&7  visibility, teleport, or note.");
        
        if (plugin.getConfigManager().isMarketMailEnabled()) {
            lore.add("");
            lore.add("&dSend Gifts & Letters:");
            lore.add("&7• Switch Filter to &fSend Gift / Letter&7");
            lore.add("&7  to deposit items or mail written letters!");
        }
        return createItem(Material.OAK_SIGN, "&e&lClaim Market Guide", lore);
    }

    /**
     * Lists every filter the cycle can reach, with SEND_MAIL left out while mail is disabled, and
     * marks the current one.
     */
    private ItemStack createFilterItem() {
        boolean mailEnabled = plugin.getConfigManager().isMarketMailEnabled();
        List<String> lore = new ArrayList<>();
        for (FilterType ft : FilterType.values()) {
            if (!mailEnabled && ft == FilterType.SEND_MAIL) continue;
            boolean active = ft == currentFilter;
            lore.add((active ? "&a▸ " : "&7  ") + ft.getDisplayName());
        }
        lore.add("");
        lore.add("&eLeft/Right-click to cycle filter");
        return createItem(Material.HOPPER, "&6&lFilter: &e" + currentFilter.getDisplayName(), lore);
    }

    private ItemStack createSortItem() {
        List<String> lore = new ArrayList<>();
        for (SortMode sm : SortMode.values()) {
            boolean active = sm == currentSort;
            lore.add((active ? "&a▸ " : "&7  ") + sm.getDisplayName());
        }
        lore.add("");
        lore.add("&eClick to change sort order");
        return createItem(Material.COMPARATOR, "&6&lSort: &e" + currentSort.getDisplayName(), lore);
    }

    private ItemStack createListedShortcutItem() {
        List<String> lore = new ArrayList<>();
        lore.add("&7View and manage all active rentals,");
        lore.add("&7sold mailboxes, and for-sale signs");
        lore.add("&7inside your claims.");
        lore.add("");
        lore.add("&e▸ Click to open Listed Claims");
        return createItem(Material.LECTERN, "&6&lManage My Listings", lore);
    }

    private ItemStack createSearchItem() {
        List<String> lore = new ArrayList<>();
        if (searchQuery != null && !searchQuery.isBlank()) {
            lore.add("&7Current search: &e" + searchQuery);
            lore.add("");
        }
        lore.add("&7Search by claim name, ID, seller,");
        lore.add("&7market note, or world.");
        lore.add("");
        lore.add("&a▸ Left-click to search");
        if (searchQuery != null && !searchQuery.isBlank()) {
            lore.add("&c▸ Right-click to clear search");
        }
        return createItem(Material.COMPASS, "&b&lSearch Market", lore);
    }

    private ItemStack createBackItem() {
        return createItem(Material.ARROW, "&c&lBack", List.of("&7Return to main menu"));
    }

    /**
     * currentPage is zero-based, so the previous page's one-based number equals currentPage; on
     * the third of three pages this reads "Page 2/3".
     */
    private ItemStack createPrevPageItem() {
        int total = Math.max(1, (cards.size() - 1) / ENTRY_SLOTS.length + 1);
        return createItem(Material.ARROW, "&e&l« Previous Page", List.of("&7Page " + currentPage + "/" + total));
    }

    /**
     * The next page's one-based number is currentPage + 2; on the first of three pages this reads
     * "Page 2/3".
     */
    private ItemStack createNextPageItem() {
        int total = Math.max(1, (cards.size() - 1) / ENTRY_SLOTS.length + 1);
        return createItem(Material.ARROW, "&e&lNext Page »", List.of("&7Page " + (currentPage + 2) + "/" + total));
    }

    private ItemStack createListingItem(MarketCard card) {
        MarketListing listing = card.listing;
        MarketManager mm = plugin.getMarketManager();

        String badge = switch (listing.type()) {
            case RENT -> "&b[For Rent]";
            case SELL -> "&6[For Sale]";
            case MAILBOX -> "&d[Mailbox For Sale]";
        };
        Material fallback = switch (listing.type()) {
            case RENT -> Material.CLOCK;
            case SELL -> Material.GOLD_BLOCK;
            case MAILBOX -> Material.CHEST;
        };

        List<String> lore = new ArrayList<>();
        lore.add("&7Type: " + badge);
        lore.add("&7Claim ID: &f#" + (card.displayClaimId != null ? card.displayClaimId : "?"));
        if (listing.type() == MarketListing.Type.MAILBOX) {
            lore.add("&7Mailbox: &f" + mm.formatMailboxLabel(listing.claimId()));
        }
        lore.add("&7Seller: &f" + card.ownerName);
        lore.add("&7Price: &a" + card.priceDisplay);
        if (listing.type() == MarketListing.Type.RENT && listing.maxCap() != null && !listing.maxCap().isBlank()) {
            lore.add("&7Max Duration: &f" + listing.maxCap());
        }
        if (card.area > 0 && listing.type() != MarketListing.Type.MAILBOX) {
            lore.add("&7Area: &f" + card.area + " blocks");
        }
        lore.add("&7Location: &f" + card.locationDisplay);

        if (listing.hidden()) {
            lore.add("&c[Hidden from public market]");
        }
        if (card.currentlyRented) {
            lore.add(card.rentedByViewer ? "&a⚡ Currently Rented by You" : "&e⚡ Currently Rented");
        }
        if (listing.note() != null && !listing.note().isBlank()) {
            lore.add("");
            lore.add("&f\"" + listing.note() + "\"");
        } else if (card.description != null && !card.description.isBlank()) {
            lore.add("");
            lore.add("&7" + card.description);
        }
        lore.add("");

        // The click hints follow the order that handleListingCardClick checks: owners who may
        // manage the listing edit it, everyone else gets the purchase or coordinates text that the
        // config selects.
        boolean canEdit = mm.canManageListing(player, listing);
        if (card.ownListing && canEdit) {
            lore.add("&e▸ Left-click to edit listing");
        } else if (plugin.getConfigManager().isMarketGuiPurchaseAllowed()) {
            if (listing.type() == MarketListing.Type.RENT) {
                lore.add(card.rentedByViewer ? "&a▸ Left-click to extend rental" : "&a▸ Left-click to rent");
            } else if (listing.type() == MarketListing.Type.MAILBOX) {
                lore.add("&a▸ Left-click to buy mailbox");
            } else {
                lore.add("&a▸ Left-click to buy claim");
            }
        } else {
            lore.add("&e▸ Left-click for sign coordinates");
        }

        if (mm.canTeleportToListing(player, listing)) {
            lore.add("&b▸ Right-click to teleport");
        }
        if (canEdit) {
            lore.add("&6▸ Shift-click to edit price & settings");
        }

        // The final flag is true for the viewer's own listings and for claims the viewer rents.
        return createClaimIconItem(card.displayClaimId, fallback, "&a" + card.title, lore, card.ownListing || card.rentedByViewer);
    }

    private ItemStack createMailboxMailItem(MarketCard card) {
        MarketManager.MailboxEntry mb = card.mailbox;
        // Owned mailboxes use an ender chest as the fallback icon, and other mailboxes a plain
        // chest.
        Material fallback = card.ownListing ? Material.ENDER_CHEST : Material.CHEST;

        List<String> lore = new ArrayList<>();
        lore.add("&7Owner: &f" + mb.ownerName());
        if (mb.parentClaimId() != null) {
            lore.add("&7Claim ID: &f#" + mb.parentClaimId());
        }
        lore.add("&7Mailbox: &f" + plugin.getMarketManager().formatMailboxLabel(mb.mailboxId()));
        lore.add("&7Location: &f" + card.locationDisplay);
        lore.add("&7Remote Mail: " + (mb.acceptsMail() ? "&aAccepting Gifts & Letters" : "&cClosed to Remote Mail"));
        lore.add("");

        // Each hint appears only when both the config switch and the matching permission allow the
        // action; the click handler passes the action to MarketManager either way.
        if (card.ownListing) {
            if (plugin.getConfigManager().isMarketMailOwnerRemoteOpenAllowed() && player.hasPermission("griefprevention.claim.market.mail.open-own")) {
                lore.add("&a▸ Left-click to open your mailbox");
            }
        } else {
            if (plugin.getConfigManager().isMarketMailDepositAllowed() && player.hasPermission("griefprevention.claim.market.mail.deposit")) {
                lore.add("&a▸ Left-click to deposit gift items");
            }
        }
        if (plugin.getConfigManager().isMarketMailLettersAllowed() && player.hasPermission("griefprevention.claim.market.mail.letter")) {
            lore.add("&b▸ Right-click to send written letter");
        }
        if (card.ownListing || player.hasPermission("griefprevention.claim.market.admin")) {
            lore.add("&6▸ Shift-click to toggle remote mail");
        }

        return createClaimIconItem(mb.parentClaimId(), fallback, "&d" + mb.displayName(), lore, card.ownListing);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Raw slots below 54 belong to this inventory, so slot numbers can be compared with the
        // layout constants directly.
        int slot = event.getRawSlot();
        playClickSound();

        if (slot == BACK_SLOT) {
            manager.openMainMenu(player);
            return;
        }
        if (slot == FILTER_SLOT) {
            boolean mailEnabled = plugin.getConfigManager().isMarketMailEnabled();
            // Right-click steps back and any other click steps forward. Because the card set
            // changes, the page resets to 0 and the cards are reloaded.
            currentFilter = isRightClick(event) ? currentFilter.previous(mailEnabled) : currentFilter.next(mailEnabled);
            currentPage = 0;
            reloadAndRefresh();
            return;
        }
        if (slot == SORT_SLOT && currentFilter != FilterType.SEND_MAIL) {
            currentSort = currentSort.next();
            currentPage = 0;
            reloadAndRefresh();
            return;
        }
        if (slot == LISTED_SHORTCUT_SLOT && player.hasPermission("griefprevention.claim.listed")) {
            // Opens the listed-claims menu with a callback that reopens this market with the
            // search, filter and page as they are when that callback runs.
            ListedClaimsGUI.openAsync(manager, player, null, () ->
                    openAsyncWithState(manager, player, searchQuery, currentFilter.name(), currentPage));
            return;
        }
        if (slot == SEARCH_SLOT) {
            // Right-click clears an active search and reopens on page 0; any other click closes
            // the menu and asks for a query on a sign. A new query opens page 0, and cancelling
            // restores the current view.
            if (isRightClick(event) && searchQuery != null && !searchQuery.isBlank()) {
                searchQuery = null;
                currentPage = 0;
                openAsyncWithState(manager, player, null, currentFilter.name(), 0);
            } else {
                player.closeInventory();
                String savedFilter = currentFilter.name();
                SignInputGUI.openSearch(plugin, player,
                        query -> openAsyncWithState(manager, player, query, savedFilter, 0),
                        () -> openAsyncWithState(manager, player, searchQuery, savedFilter, currentPage));
            }
            return;
        }
        // Page changes only redraw the loaded cards; nothing is reloaded from the store.
        if (slot == PREV_PAGE_SLOT && currentPage > 0) {
            currentPage--;
            GUIStateTracker.saveState(player, GUIStateTracker.GUIType.CLAIM_MARKET, searchQuery, currentFilter.name(), currentPage);
            populateInventory();
            return;
        }
        if (slot == NEXT_PAGE_SLOT) {
            int maxPage = Math.max(0, (cards.size() - 1) / ENTRY_SLOTS.length);
            if (currentPage < maxPage) {
                currentPage++;
                GUIStateTracker.saveState(player, GUIStateTracker.GUIType.CLAIM_MARKET, searchQuery, currentFilter.name(), currentPage);
                populateInventory();
            }
            return;
        }

        // Converts the clicked slot to its position in ENTRY_SLOTS; border and empty control slots
        // fall through here and are ignored.
        int slotIdx = -1;
        for (int i = 0; i < ENTRY_SLOTS.length; i++) {
            if (ENTRY_SLOTS[i] == slot) {
                slotIdx = i;
                break;
            }
        }
        if (slotIdx < 0) return;
        // For example, the first entry slot (10) on page 1 is card index 28; clicks on slots past
        // the last card do nothing.
        int index = currentPage * ENTRY_SLOTS.length + slotIdx;
        if (index >= cards.size()) return;
        MarketCard card = cards.get(index);

        if (card.mailbox != null) {
            handleMailboxCardClick(event, card);
        } else if (card.listing != null) {
            handleListingCardClick(event, card);
        }
    }

    private void handleListingCardClick(InventoryClickEvent event, MarketCard card) {
        MarketManager mm = plugin.getMarketManager();
        MarketListing listing = card.listing;
        // Reads the search, filter and page when the callback runs, not when the click happens.
        Runnable reopen = () -> openAsyncWithState(manager, player, searchQuery, currentFilter.name(), currentPage);

        // Shift-click is checked first, so a shift left-click edits the listing and never starts a
        // transaction; without manage rights it does nothing.
        if (event.isShiftClick()) {
            if (mm.canManageListing(player, listing)) {
                manager.openMarketListingEdit(player, listing, reopen);
            }
            return;
        }
        if (isLeftClick(event)) {
            if (card.ownListing && mm.canManageListing(player, listing)) {
                manager.openMarketListingEdit(player, listing, reopen);
            } else {
                // Non-owners, and owners without manage rights, go to MarketManager, which handles
                // both buying and renting for any listing type.
                mm.initiateGuiTransaction(player, listing);
            }
            return;
        }
        if (isRightClick(event)) {
            mm.teleportToListing(player, listing);
        }
    }

    private void handleMailboxCardClick(InventoryClickEvent event, MarketCard card) {
        MarketManager mm = plugin.getMarketManager();
        MarketManager.MailboxEntry mb = card.mailbox;
        // Owners and admins toggle remote mail; the reload updates the Remote Mail line on the
        // card.
        if (event.isShiftClick()) {
            if (card.ownListing || player.hasPermission("griefprevention.claim.market.admin")) {
                mm.toggleAcceptsRemoteMail(player, mb.mailboxId());
                reloadAndRefresh();
            }
            return;
        }
        if (isLeftClick(event)) {
            // The same call serves owners opening their own mailbox and other players depositing
            // gifts; MarketManager decides which applies.
            mm.openRemoteDeposit(player, mb.mailboxId());
        } else if (isRightClick(event)) {
            // Saves the filter and page now, so the menu reopens at this view after the letter
            // prompt even if the fields change in the meantime.
            String savedFilter = currentFilter.name();
            int savedPage = currentPage;
            mm.promptAndSendLetter(player, mb.mailboxId(),
                    () -> openAsyncWithState(manager, player, searchQuery, savedFilter, savedPage));
        }
    }
}
