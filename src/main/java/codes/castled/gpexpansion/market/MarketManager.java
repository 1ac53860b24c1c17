/*
 * Keeps an index of marketplace listings mirrored from sign persistent data, and builds on it
 * price editing, GUI buy and rent, remote mail, and guards against abandoning or untrusting claims
 * with live market activity. Sign data is read through syncSign and stored in the MarketStore. A
 * repeating task started by start() saves the store when it is dirty, and shutdown() cancels that
 * task and flushes. Flows that touch a sign hop to its location with
 * SchedulerAdapter.runAtLocation and send player replies back through runEntity. A GUI purchase
 * leaves a short-lived pending context per player, which onPurchaseCompleted or onRentCompleted
 * consume to teleport the buyer or print travel coordinates.
 */
package codes.castled.gpexpansion.market;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.confirm.ConfirmationService;
import codes.castled.gpexpansion.economy.EconomyManager;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.libs.kyori.adventure.text.Component;
import codes.castled.gpexpansion.libs.kyori.adventure.text.event.ClickEvent;
import codes.castled.gpexpansion.libs.kyori.adventure.text.event.HoverEvent;
import codes.castled.gpexpansion.libs.kyori.adventure.text.format.NamedTextColor;
import codes.castled.gpexpansion.libs.kyori.adventure.text.format.TextDecoration;
import codes.castled.gpexpansion.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.scheduler.TaskHandle;
import codes.castled.gpexpansion.storage.ClaimDataStore;
import codes.castled.gpexpansion.util.EcoKind;
import codes.castled.gpexpansion.util.Mini;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Marketplace: sign lifecycle, listing index and player mail.
 *
 * <p>Signs remain the source of truth for prices — this class mirrors the fields needed to
 * render a marketplace listing and re-syncs from the sign on demand.</p>
 */
public final class MarketManager implements Listener {

    /**
     * Permission nodes checked by the methods below; several checks also accept broader
     * griefprevention nodes spelled out inline as alternatives to these constants.
     */
    public static final String PERM_MARKET = "griefprevention.claim.market";
    public static final String PERM_BUY = "griefprevention.claim.market.buy";
    public static final String PERM_TELEPORT = "griefprevention.claim.market.teleport";
    public static final String PERM_EDIT = "griefprevention.claim.market.edit";
    public static final String PERM_MAIL_DEPOSIT = "griefprevention.claim.market.mail.deposit";
    public static final String PERM_MAIL_LETTER = "griefprevention.claim.market.mail.letter";
    public static final String PERM_MAIL_OPEN_OWN = "griefprevention.claim.market.mail.open-own";
    public static final String PERM_ADMIN = "griefprevention.claim.market.admin";
    public static final String PERM_LISTED = "griefprevention.claim.listed";

    private final GPExpansionPlugin plugin;
    private final MarketStore store;
    private final GPBridge gp;

    /**
     * Handle of the periodic save task; it is null until start() runs and again after shutdown(),
     * which is why shutdown tests it before cancelling.
     */
    private TaskHandle autoSaveTask;

    public MarketManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        // The store is created and loaded in the constructor, so listings can be queried before
        // start() schedules autosaving.
        this.store = new MarketStore(plugin);
        this.gp = new GPBridge();
        store.load();
    }

    public void start() {
        // Delay and period are both 20 ticks times 120, i.e. 2400 ticks or two minutes at the
        // normal 20 ticks per second; only dirty data is written.
        autoSaveTask = SchedulerAdapter.runRepeatingGlobal(plugin, store::saveIfDirty, 20L * 120L, 20L * 120L);
    }

    public void shutdown() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        // Final flush after the task is cancelled, so changes made since the last autosave are
        // written.
        store.saveIfDirty();
    }

    public void reload() {
        // Pending changes are written first; loading straight away would otherwise replace
        // in-memory edits that were not yet saved.
        store.saveIfDirty();
        store.load();
    }

    public MarketStore store() { return store; }

    private NamespacedKey key(String name) {
        // All sign data keys live under this plugin's namespace, e.g. key("sign.kind"); the same
        // names must be used by whatever writes the signs.
        return new NamespacedKey(plugin, name);
    }

    /**
     * True when {@code pdc} was written as a mailbox <em>for sale</em> (a positive eco amount is set).
     */
    public boolean isForSaleMailboxPdc(PersistentDataContainer pdc) {
        // Checks run cheapest first: missing container, wrong kind, then a blank or literal "0"
        // amount.
        if (pdc == null) return false;
        String kind = pdc.get(key("sign.kind"), PersistentDataType.STRING);
        if (!"MAILBOX".equalsIgnoreCase(kind)) return false;
        String amt = pdc.get(key("sign.ecoAmt"), PersistentDataType.STRING);
        if (amt == null || amt.isBlank() || "0".equals(amt.trim())) return false;
        try {
            // A trailing L or l (experience levels) is dropped before parsing, so "5L" counts as 5
            // and is for sale, while "0L" parses to 0 and is not.
            String raw = amt.endsWith("L") || amt.endsWith("l") ? amt.substring(0, amt.length() - 1) : amt;
            return Double.parseDouble(raw) > 0d;
        } catch (NumberFormatException e) {
            // Any other non-numeric amount is treated as a set price, so the sign still counts as
            // for sale.
            return true;
        }
    }

    /**
     * Whether a MAILBOX sign is still in the "For Sale" shop state (not yet bought).
     */
    public boolean isMailboxStillForSale(String mailboxId) {
        if (mailboxId == null) return false;
        // The in-memory index is consulted first: a MAILBOX listing whose claimId equals the
        // mailbox id means it is still for sale, with no block access needed.
        for (MarketListing listing : store.listings()) {
            if (listing.type() != MarketListing.Type.MAILBOX) continue;
            if (mailboxId.equals(listing.claimId())) return true;
        }
        // The fallback reads the sign itself, but only when this thread owns the sign's region and
        // the chunk is already loaded; otherwise the answer is false rather than touching the
        // world.
        Location signLoc = plugin.getClaimDataStore().getMailboxSignLocation(mailboxId).orElse(null);
        if (signLoc == null || signLoc.getWorld() == null) return false;
        if (!SchedulerAdapter.isOwnedByCurrentRegion(signLoc)) return false;
        // Block coordinates shifted right by 4 give chunk coordinates, flooring for negatives: x
        // 37 gives chunk 2, x -1 gives chunk -1.
        if (!signLoc.getWorld().isChunkLoaded(signLoc.getBlockX() >> 4, signLoc.getBlockZ() >> 4)) return false;
        if (!(signLoc.getBlock().getState() instanceof Sign sign)) return false;
        return isForSaleMailboxPdc(sign.getPersistentDataContainer());
    }

    // ---------------------------------------------------------------------
    // Sign sync
    // ---------------------------------------------------------------------

    /** Re-read PDC and rebuild the MarketListing for this sign. Returns null if not a market sign. */
    public MarketListing syncSign(Sign sign) {
        // Must run where the sign's block state may be read. Every path that decides the sign is
        // not a listing also removes any stale entry stored under its location key.
        if (sign == null || sign.getWorld() == null) return null;
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        String kindRaw = pdc.get(key("sign.kind"), PersistentDataType.STRING);
        MarketListing.Type type = MarketListing.Type.fromSignKind(kindRaw);
        Location loc = sign.getLocation();
        String listingKey = MarketListing.key(loc);
        if (type == null) {
            store.remove(listingKey);
            return null;
        }
        // A mailbox sign is listed only while it carries a positive price, so a bought mailbox
        // drops out of the index on its next sync.
        if (type == MarketListing.Type.MAILBOX && !isForSaleMailboxPdc(pdc)) {
            store.remove(listingKey);
            return null;
        }
        String claimId = pdc.get(key("sign.claimId"), PersistentDataType.STRING);
        if (claimId == null || claimId.isBlank()) {
            store.remove(listingKey);
            return null;
        }
        // An existing entry of the same type is updated in place, keeping its hidden flag, note,
        // teleport flag and creation time; a type change builds a fresh object at the same
        // coordinates.
        MarketListing existing = store.get(listingKey);
        MarketListing listing;
        boolean isNew = existing == null;
        if (existing == null || existing.type() != type) {
            listing = new MarketListing(type, loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        } else {
            listing = existing;
        }
        listing.claimId(claimId);
        String parentId = pdc.get(key("sign.mailbox.parent"), PersistentDataType.STRING);
        // Mailbox listings always get a parent id: the sign's stored parent, else one resolved
        // from the claim and sign location, else the mailbox claim id itself. Other types clear
        // it.
        if (type == MarketListing.Type.MAILBOX) {
            if (parentId == null || parentId.isBlank()) {
                parentId = resolveParentClaimId(claimId, loc);
            }
            listing.parentClaimId(parentId != null ? parentId : claimId);
        } else {
            listing.parentClaimId(null);
        }

        // The owner comes from the creator UUID on the sign; when that is missing or not a valid
        // UUID, the GriefPrevention owner of the listing's display claim is used, which is why
        // this runs after the claim and parent ids are set.
        UUID ownerId = parseUuid(pdc.get(key("sign.creator"), PersistentDataType.STRING));
        if (ownerId == null) {
            ownerId = gp.findClaimById(listing.displayClaimId()).map(gp::getClaimOwner).orElse(null);
        }
        listing.owner(ownerId);

        String ecoKindRaw = pdc.get(key("sign.ecoKind"), PersistentDataType.STRING);
        // Unknown or missing economy kinds fall back to MONEY instead of failing the sync.
        EcoKind ecoKind = EcoKind.MONEY;
        if (ecoKindRaw != null) {
            try { ecoKind = EcoKind.valueOf(ecoKindRaw.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        listing.ecoKind(ecoKind);
        listing.ecoAmount(pdc.get(key("sign.ecoAmt"), PersistentDataType.STRING));
        listing.perClick(pdc.get(key("sign.perClick"), PersistentDataType.STRING));
        listing.maxCap(pdc.get(key("sign.maxCap"), PersistentDataType.STRING));
        // Item listings take their label from the serialized item; when decoding yields nothing,
        // the earlier itemName is kept. Non-item kinds always clear it.
        if (ecoKind == EcoKind.ITEM) {
            String b64 = pdc.get(key("item-b64"), PersistentDataType.STRING);
            String decodedName = decodeItemDisplayName(b64);
            if (decodedName != null) {
                listing.itemName(decodedName);
            }
        } else {
            listing.itemName(null);
        }

        // createdAt is stamped for new entries and for any entry still at zero or below, such as
        // the fresh object built after a type change.
        if (isNew || listing.createdAt() <= 0L) {
            listing.createdAt(System.currentTimeMillis());
        }
        // Config defaults for visibility and teleporting are applied only when nothing was stored
        // at this key, so later syncs never overwrite changes made to those flags.
        if (isNew) {
            listing.hidden(!plugin.getConfigManager().isMarketAutoListSigns());
            listing.allowTeleport(plugin.getConfigManager().isMarketDefaultAllowTeleport());
        }
        store.put(listing);
        return listing;
    }

    public void syncSignBlock(Block block) {
        // Convenience for callers holding a block; non-sign blocks are ignored and any stored
        // listing at that spot stays in place.
        if (block == null) return;
        if (block.getState() instanceof Sign sign) {
            syncSign(sign);
        }
    }

    public void removeListingAt(Location location) {
        if (location == null) return;
        // The key is derived from the block coordinates; removal does nothing when no entry is
        // stored there.
        String id = MarketListing.key(location);
        if (id != null) store.remove(id);
    }

    /** Move a listing to a new sign location, or sync the destination sign if nothing was listed at the source. */
    public void relocateListing(Location source, Location destination) {
        if (source == null || destination == null || destination.getWorld() == null) return;
        // The source entry is removed first; if there was none, the destination is synced so a
        // moved sign carrying market data still gets indexed.
        MarketListing old = store.remove(MarketListing.key(source));
        if (old == null) {
            if (destination.getBlock().getState() instanceof Sign destSign) {
                syncSign(destSign);
            }
            return;
        }
        // A new listing is built at the destination and every mirrored and user-set field is
        // copied, including createdAt, hidden, note and allowTeleport, so relocation keeps the
        // listing's age and settings.
        MarketListing moved = new MarketListing(old.type(), destination.getWorld().getName(),
                destination.getBlockX(), destination.getBlockY(), destination.getBlockZ());
        moved.claimId(old.claimId());
        moved.parentClaimId(old.parentClaimId());
        moved.owner(old.owner());
        moved.ecoKind(old.ecoKind());
        moved.ecoAmount(old.ecoAmount());
        moved.perClick(old.perClick());
        moved.maxCap(old.maxCap());
        moved.itemName(old.itemName());
        moved.createdAt(old.createdAt());
        moved.hidden(old.hidden());
        moved.note(old.note());
        moved.allowTeleport(old.allowTeleport());
        store.put(moved);
    }

    // ---------------------------------------------------------------------
    // Parent-claim resolution
    // ---------------------------------------------------------------------

    /** Resolve the top-most main claim that contains / hosts a sign with the given claimId. */
    public String resolveParentClaimId(String claimId, Location fallbackLoc) {
        // Ids starting with "v:" skip the GriefPrevention lookup; they are resolved only from a
        // location below.
        if (claimId != null && !claimId.startsWith("v:")) {
            Optional<Object> claimOpt = gp.findClaimById(claimId);
            if (claimOpt.isPresent()) {
                Object claim = claimOpt.get();
                Optional<Object> parent = gp.getParentClaim(claim);
                // A parent that is the claim itself is ignored. With a real parent, its id is
                // returned, falling back to claimId when the parent has no id.
                if (parent.isPresent() && parent.get() != claim) {
                    return gp.getClaimId(parent.get()).orElse(claimId);
                }
                // A found claim with no parent that is not a subdivision is already top-level. A
                // subdivision without a resolvable parent falls through to the location walk.
                if (!gp.isSubdivision(claim)) return claimId;
            }
        }
        // Without a given location, the mailbox container location is tried before the mailbox
        // sign location recorded in the claim data store.
        Location checkLoc = fallbackLoc;
        if (checkLoc == null && claimId != null) {
            checkLoc = plugin.getClaimDataStore().getMailboxContainerLocation(claimId).orElse(null);
            if (checkLoc == null) checkLoc = plugin.getClaimDataStore().getMailboxSignLocation(claimId).orElse(null);
        }
        if (checkLoc != null && checkLoc.getWorld() != null) {
            Optional<Object> at = gp.getClaimAt(checkLoc);
            if (at.isPresent()) {
                Object top = at.get();
                // Climbs to the outermost claim; the loop ends when no parent exists or a claim
                // reports itself as its parent, so a self-reference cannot loop forever.
                while (true) {
                    Optional<Object> parent = gp.getParentClaim(top);
                    if (parent.isPresent() && parent.get() != top) {
                        top = parent.get();
                    } else break;
                }
                // Can return null when the top claim has no id, unlike the final fallback, which
                // returns the input claimId.
                return gp.getClaimId(top).orElse(null);
            }
        }
        // Reached when no claim or location resolves; the input is returned unchanged, including
        // null.
        return claimId;
    }

    // ---------------------------------------------------------------------
    // Price formatting + editing
    // ---------------------------------------------------------------------

    public String formatListingPrice(MarketListing listing) {
        if (listing == null) return "Free";
        String base = formatEcoAmount(listing.ecoKind(), listing.ecoAmount(), listing.itemName());
        // RENT listings with a period append it; e.g. CLAIMBLOCKS amount "500" with perClick "7d"
        // becomes "500 blocks / 7d".
        if (listing.type() == MarketListing.Type.RENT && listing.perClick() != null && !listing.perClick().isBlank()) {
            return base + " / " + listing.perClick();
        }
        return base;
    }

    public String formatEcoAmount(EcoKind kind, String ecoAmt, String itemName) {
        // Blank amounts show N/A, and a null kind is treated as MONEY.
        if (ecoAmt == null || ecoAmt.isBlank()) return "N/A";
        EcoKind k = kind != null ? kind : EcoKind.MONEY;
        return switch (k) {
            case MONEY -> {
                try {
                    // Parseable money goes through the economy manager's sign formatter; anything
                    // unparseable is shown raw behind a dollar sign.
                    double v = Double.parseDouble(ecoAmt);
                    yield plugin.getEconomyManager().formatMoneyForSign(v);
                } catch (NumberFormatException ignored) {
                    yield "$" + ecoAmt;
                }
            }
            case EXPERIENCE -> {
                // Experience amounts ending in L are levels: "30L" renders as "30 Levels", while
                // plain "500" renders as "500 XP".
                boolean levels = ecoAmt.endsWith("L") || ecoAmt.endsWith("l");
                yield levels ? ecoAmt.substring(0, ecoAmt.length() - 1) + " Levels" : ecoAmt + " XP";
            }
            case CLAIMBLOCKS -> ecoAmt + " blocks";
            // Item prices use the decoded item name, or the word Items when none is known.
            case ITEM -> ecoAmt + " " + (itemName != null && !itemName.isBlank() ? itemName : "Items");
        };
    }

    /**
     * Normalizes player-entered price text into the raw numeric string that signs store.
     * Examples: "$1,000" -> "1000", "2500L" (experience) -> "2500L", "1m" -> "1000000".
     */
    public String normalizePriceInput(String rawInput, EcoKind kind) {
        // Every rejection throws IllegalArgumentException with a player-facing message;
        // updateListingPrice shows ex.getMessage() directly.
        if (rawInput == null) {
            throw new IllegalArgumentException("Price cannot be empty.");
        }
        // Thousands separators are dropped, then currency symbols from the economy manager are
        // peeled off both ends, trimming after each, so spaces around symbols are tolerated.
        String cleaned = rawInput.trim().replace(",", "");
        String symbols = EconomyManager.getCurrencySymbolsForParsing();
        while (!cleaned.isEmpty() && symbols.indexOf(cleaned.charAt(0)) >= 0) {
            cleaned = cleaned.substring(1).trim();
        }
        while (!cleaned.isEmpty() && symbols.indexOf(cleaned.charAt(cleaned.length() - 1)) >= 0) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        if (cleaned.isEmpty()) {
            throw new IllegalArgumentException("Price cannot be empty.");
        }

        // The L suffix is only honoured for EXPERIENCE; for other kinds "5L" stays as it is and
        // fails the digit checks below.
        boolean levels = (cleaned.endsWith("L") || cleaned.endsWith("l")) && kind == EcoKind.EXPERIENCE;
        String numeric = levels ? cleaned.substring(0, cleaned.length() - 1).trim() : cleaned;

        // Shorthand multiplies the number part: "2.5k" is 2.5 times 1000, giving 2500. The pattern
        // only allows k, m or b, so the default branch means b.
        Matcher shorthand = SHORTHAND_AMOUNT.matcher(numeric);
        BigDecimal value;
        if (shorthand.matches()) {
            BigDecimal mult = switch (Character.toLowerCase(shorthand.group(2).charAt(0))) {
                case 'k' -> new BigDecimal("1000");
                case 'm' -> new BigDecimal("1000000");
                default -> new BigDecimal("1000000000");
            };
            value = new BigDecimal(shorthand.group(1)).multiply(mult);
        } else if (numeric.matches("^\\d+(\\.\\d+)?$")) {
            value = new BigDecimal(numeric);
        } else {
            throw new IllegalArgumentException("Invalid amount. Use digits or shorthand like 500, 2.5k, 1m.");
        }

        // Bounds are checked on the unrounded value, and anything over 2,000,000,000 is refused:
        // "2.5b" fails while "2b" passes.
        if (value.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Price must be greater than zero.");
        }
        if (value.compareTo(MAX_ECO_AMOUNT) > 0) {
            throw new IllegalArgumentException("Price cannot exceed 2b.");
        }

        String formatted;
        // Money keeps up to two decimals, rounding half up, so "1.005" becomes "1.01". Whole
        // values take the other branch, so "2.5k" money gives "2500", not "2500.0". Non-money
        // kinds are truncated, so "7.9" becomes "7".
        if (kind == EcoKind.MONEY && value.stripTrailingZeros().scale() > 0) {
            formatted = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        } else {
            formatted = value.setScale(0, RoundingMode.DOWN).toPlainString();
        }
        // Rounding can bring a small value to zero, e.g. "0.004" money or "0.5" for a whole-number kind.
        if (new BigDecimal(formatted).signum() == 0) {
            throw new IllegalArgumentException("Price must be greater than zero.");
        }
        // The levels marker is put back after formatting, so "2500L" for experience returns
        // "2500L".
        return levels ? formatted + "L" : formatted;
    }

    /**
     * Admins may manage any listing; others need the edit permission and must own the listing or its claim.
     */
    public boolean canManageListing(Player player, MarketListing listing) {
        if (player == null || listing == null) return false;
        // Admin nodes bypass everything. Otherwise the edit permission is required, and then
        // either the stored owner UUID or GriefPrevention ownership of the display claim grants
        // access.
        if (player.hasPermission(PERM_ADMIN) || player.hasPermission("griefprevention.admin")
                || player.hasPermission("griefprevention.sign.admin")) return true;
        if (!player.hasPermission(PERM_EDIT)) return false;
        if (listing.owner() != null && listing.owner().equals(player.getUniqueId())) return true;

        String claimId = listing.displayClaimId();
        return claimId != null && gp.findClaimById(claimId)
                .map(c -> gp.isOwner(c, player.getUniqueId()))
                .orElse(false);
    }

    public void updateListingPrice(Player actor, MarketListing listing, String rawInput, Runnable onComplete) {
        // Each exit path ends by running onComplete when it is not null; paths past the scheduling
        // step do so through the actor's entity scheduler.
        if (!canManageListing(actor, listing)) {
            plugin.getMessages().send(actor, "general.no-permission");
            if (onComplete != null) onComplete.run();
            return;
        }

        String normalized;
        try {
            // Validation uses the listing's kind, MONEY when unset, so experience listings accept
            // the L suffix.
            normalized = normalizePriceInput(rawInput, listing.ecoKind() != null ? listing.ecoKind() : EcoKind.MONEY);
        } catch (IllegalArgumentException ex) {
            plugin.getMessages().send(actor, "market.invalid-price", "{reason}", ex.getMessage());
            if (onComplete != null) onComplete.run();
            return;
        }

        Location signLoc = listing.signLocation();
        if (signLoc == null || signLoc.getWorld() == null) {
            plugin.getMessages().send(actor, "claim.world-unknown", "{world}", listing.world());
            if (onComplete != null) onComplete.run();
            return;
        }

        // The sign is read and written on its region thread; the listing is dropped if the block
        // is no longer a sign or its kind no longer matches the listing type.
        SchedulerAdapter.runAtLocation(plugin, signLoc, () -> {
            Block block = signLoc.getBlock();
            if (!(block.getState() instanceof Sign sign)) {
                store.remove(listing.id());
                SchedulerAdapter.runEntity(plugin, actor, () -> {
                    plugin.getMessages().send(actor, "market.listing-gone");
                    if (onComplete != null) onComplete.run();
                }, null);
                return;
            }

            PersistentDataContainer pdc = sign.getPersistentDataContainer();
            String kindStr = pdc.get(key("sign.kind"), PersistentDataType.STRING);
            if (MarketListing.Type.fromSignKind(kindStr) != listing.type()) {
                store.remove(listing.id());
                SchedulerAdapter.runEntity(plugin, actor, () -> {
                    plugin.getMessages().send(actor, "market.listing-gone");
                    if (onComplete != null) onComplete.run();
                }, null);
                return;
            }

            // The new amount is written to the sign data first, since the sign is the source of
            // truth, and then mirrored into the listing.
            pdc.set(key("sign.ecoAmt"), PersistentDataType.STRING, normalized);
            listing.ecoAmount(normalized);

            String amountDisplay = formatEcoAmount(listing.ecoKind(), normalized, listing.itemName());
            SignSide front = sign.getSide(Side.FRONT);
            LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();

            if (listing.type() == MarketListing.Type.RENT) {
                String perClick = pdc.get(key("sign.perClick"), PersistentDataType.STRING);
                if (perClick == null) {
                    perClick = listing.perClick() != null ? listing.perClick() : "1d";
                }
                Mini.signLine(front, 2, legacy.deserialize("\u00a70" + amountDisplay + "/" + perClick));
            } else if (listing.type() == MarketListing.Type.SELL) {
                Mini.signLine(front, 2, legacy.deserialize("\u00a70" + amountDisplay));
            } else if (listing.type() == MarketListing.Type.MAILBOX) {
                String parentId = pdc.get(key("sign.mailbox.parent"), PersistentDataType.STRING);
                if (parentId != null && !parentId.isBlank()) {
                    Mini.signLine(front, 1, legacy.deserialize("\u00a7a" + amountDisplay));
                } else {
                    Mini.signLine(front, 2, legacy.deserialize("\u00a70" + amountDisplay));
                }
            }
            // A forced update writes the changed lines and data back to the block.
            sign.update(true);

            store.put(listing);
            // Saved immediately rather than waiting for the autosave.
            store.saveIfDirty();

            // The price text is built before handing off to the actor's thread, so the reply shows
            // the value just saved.
            String displayPrice = formatListingPrice(listing);
            SchedulerAdapter.runEntity(plugin, actor, () -> {
                plugin.getMessages().send(actor, "market.price-updated",
                        "{id}", listing.displayClaimId() != null ? listing.displayClaimId() : "?",
                        "{price}", displayPrice);
                if (onComplete != null) onComplete.run();
            }, null);
        });
    }

    public boolean isListingCurrentlyRented(MarketListing listing) {
        // A rental counts as active only while its expiry is strictly in the future; at or after
        // expiry the listing is free.
        if (listing == null || listing.type() != MarketListing.Type.RENT || listing.claimId() == null) return false;
        ClaimDataStore.RentalData rental = plugin.getClaimDataStore().getRental(listing.claimId()).orElse(null);
        return rental != null && rental.expiry > System.currentTimeMillis();
    }

    public UUID getListingActiveRenter(MarketListing listing) {
        // Same expiry rule as isListingCurrentlyRented, returning the renter instead of a flag.
        if (listing == null || listing.type() != MarketListing.Type.RENT || listing.claimId() == null) return null;
        ClaimDataStore.RentalData rental = plugin.getClaimDataStore().getRental(listing.claimId()).orElse(null);
        return (rental != null && rental.expiry > System.currentTimeMillis()) ? rental.renter : null;
    }

    public boolean canTeleportToListing(Player player, MarketListing listing) {
        if (player == null || listing == null) return false;
        // Admins skip the global config switch and the per-listing allowTeleport flag; everyone
        // else needs both plus one of the two teleport permissions.
        if (player.hasPermission(PERM_ADMIN) || player.hasPermission("griefprevention.admin")) return true;
        if (!plugin.getConfigManager().isMarketTeleportAllowed()) return false;
        if (!listing.allowTeleport()) return false;
        return player.hasPermission(PERM_TELEPORT) || player.hasPermission("griefprevention.claim.teleport");
    }

    public void teleportToListing(Player player, MarketListing listing) {
        if (!canTeleportToListing(player, listing)) {
            plugin.getMessages().send(player, "market.teleport-not-allowed");
            return;
        }
        String claimId = listing.displayClaimId();
        // Bans are checked against the display claim; a missing claim id is answered with the same
        // banned message.
        if (claimId == null || isBannedFromClaim(player.getUniqueId(), claimId)) {
            plugin.getMessages().send(player, "market.banned-from-claim");
            return;
        }
        // The inventory is closed before the claim command teleports the player.
        player.closeInventory();
        plugin.getClaimCommand().teleportToClaim(player, claimId);
    }

    /** Pending GUI-only transaction context, set when the player clicks Buy/Rent in the market GUI. */
    private record PendingMarketContext(String listingId, String displayClaimId, boolean allowTeleport, long expiresAt) {}
    /**
     * Per-player context of the last GUI Buy or Rent click, read once by handlePostGuiNavigation;
     * a newer click replaces the older one. Entries are written from the sign's region task.
     */
    private final Map<UUID, PendingMarketContext> pendingGuiTransactions = new ConcurrentHashMap<>();

    public void initiateGuiTransaction(Player buyer, MarketListing listing) {
        // Checks run in order: market enabled, GUI purchasing allowed (else travel coordinates are
        // sent instead), buy permission, the sign-type use permission, bans, then a known world.
        if (!plugin.getConfigManager().isMarketEnabled()) {
            plugin.getMessages().send(buyer, "market.disabled");
            return;
        }
        if (!plugin.getConfigManager().isMarketGuiPurchaseAllowed()) {
            buyer.closeInventory();
            sendTravelInstructions(buyer, listing, "market.gui-purchase-disabled");
            return;
        }
        if (!buyer.hasPermission(PERM_BUY)) {
            plugin.getMessages().send(buyer, "general.no-permission");
            return;
        }
        String signPerm = switch (listing.type()) {
            case RENT -> "griefprevention.sign.use.rent";
            case SELL -> "griefprevention.sign.use.buy";
            case MAILBOX -> "griefprevention.sign.use.mailbox";
        };
        // SELL listings also accept the sign.use.sell node as an alternative to sign.use.buy.
        if (!buyer.hasPermission(signPerm) && !(listing.type() == MarketListing.Type.SELL && buyer.hasPermission("griefprevention.sign.use.sell"))) {
            plugin.getMessages().send(buyer, "permissions.use-sign-denied", "{signtype}", listing.type().name().toLowerCase(Locale.ROOT));
            return;
        }
        String targetClaimId = listing.displayClaimId();
        if (targetClaimId != null && isBannedFromClaim(buyer.getUniqueId(), targetClaimId)) {
            plugin.getMessages().send(buyer, "market.banned-from-claim");
            return;
        }
        Location signLoc = listing.signLocation();
        if (signLoc == null || signLoc.getWorld() == null) {
            plugin.getMessages().send(buyer, "claim.world-unknown", "{world}", listing.world());
            return;
        }
        buyer.closeInventory();
        // The sign is re-synced on its region thread, so the confirmation shows the price stored
        // on the sign rather than an index entry that may be out of date.
        SchedulerAdapter.runAtLocation(plugin, signLoc, () -> {
            Block block = signLoc.getBlock();
            if (!(block.getState() instanceof Sign sign)) {
                store.remove(listing.id());
                SchedulerAdapter.runEntity(plugin, buyer, () -> plugin.getMessages().send(buyer, "market.listing-gone"), null);
                return;
            }
            MarketListing synced = syncSign(sign);
            if (synced == null) {
                SchedulerAdapter.runEntity(plugin, buyer, () -> plugin.getMessages().send(buyer, "market.listing-gone"), null);
                return;
            }
            // Owners cannot buy their own listing. For rentals, another player's active rental
            // blocks the click, while the current renter may go on.
            if (synced.owner() != null && synced.owner().equals(buyer.getUniqueId())) {
                SchedulerAdapter.runEntity(plugin, buyer, () -> plugin.getMessages().send(buyer, "market.cannot-buy-own"), null);
                return;
            }
            if (synced.type() == MarketListing.Type.RENT) {
                UUID activeRenter = getListingActiveRenter(synced);
                if (activeRenter != null && !activeRenter.equals(buyer.getUniqueId())) {
                    SchedulerAdapter.runEntity(plugin, buyer, () -> plugin.getMessages().send(buyer, "market.already-rented"), null);
                    return;
                }
            }
            String claimId = synced.claimId();
            EcoKind ecoKind = synced.ecoKind() != null ? synced.ecoKind() : EcoKind.MONEY;
            String ecoAmt = synced.ecoAmount();
            // A missing period or cap defaults to "1" for the confirmation prompt.
            String perClick = synced.perClick() != null ? synced.perClick() : "1";
            String maxCap = synced.maxCap() != null ? synced.maxCap() : "1";
            String formatted = formatEcoAmount(ecoKind, ecoAmt, synced.itemName());

            // The context expires 120,000 ms (two minutes) after the click; completions later than
            // that get no teleport or travel message.
            pendingGuiTransactions.put(buyer.getUniqueId(), new PendingMarketContext(
                    synced.id(), synced.displayClaimId(), synced.allowTeleport(),
                    System.currentTimeMillis() + 120_000L));
            ConfirmationService.Action action = synced.type() == MarketListing.Type.RENT
                    ? ConfirmationService.Action.RENT
                    : ConfirmationService.Action.BUY;
            plugin.getConfirmationService().prompt(buyer, action, claimId, formatted, ecoKind.name(), ecoAmt, perClick, maxCap, signLoc);
        });
    }

    /** Called when a purchase completes: drops the listing, records the purchase and handles GUI follow-up. */
    public void onPurchaseCompleted(Player buyer, String claimId, String formattedPrice, Location signLoc) {
        // The listing at the sign is dropped before the null checks, so it goes even when the
        // buyer or claim id is missing.
        if (signLoc != null) {
            removeListingAt(signLoc);
        }
        if (buyer == null || claimId == null) return;
        // The purchase is recorded with its formatted price and saved at once.
        store.recordPurchase(buyer.getUniqueId(), claimId, formattedPrice);
        store.saveIfDirty();
        // Claim teleport is not offered for ids starting with "v:".
        handlePostGuiNavigation(buyer, claimId, signLoc, !claimId.startsWith("v:"));
    }

    /** Called when a rental completes. */
    public void onRentCompleted(Player renter, String claimId, Location signLoc) {
        if (renter == null || claimId == null) return;
        handlePostGuiNavigation(renter, claimId, signLoc, true);
    }

    private void handlePostGuiNavigation(Player player, String claimId, Location signLoc, boolean allowClaimTp) {
        // The context is removed whether or not it has expired, so it is used at most once; a
        // purchase not started from the GUI has none and gets no follow-up.
        PendingMarketContext ctx = pendingGuiTransactions.remove(player.getUniqueId());
        if (ctx == null || System.currentTimeMillis() > ctx.expiresAt()) return;
        String targetClaimId = ctx.displayClaimId() != null ? ctx.displayClaimId() : claimId;
        // Teleport needs the caller's allowance, both config switches, the listing's allowTeleport
        // flag as captured at click time, and a teleport permission.
        boolean canTp = allowClaimTp
                && plugin.getConfigManager().isMarketTeleportAfterPurchase()
                && plugin.getConfigManager().isMarketTeleportAllowed()
                && ctx.allowTeleport()
                && (player.hasPermission("griefprevention.claim.teleport") || player.hasPermission(PERM_TELEPORT));
        // Otherwise the sign coordinates are sent as travel instructions, taken from the live sign
        // location rather than the stored listing fields.
        if (canTp && targetClaimId != null && !targetClaimId.startsWith("v:")) {
            plugin.getClaimCommand().teleportToClaim(player, targetClaimId);
        } else if (signLoc != null && signLoc.getWorld() != null) {
            plugin.getMessages().send(player, "market.travel-instructions",
                    "{world}", signLoc.getWorld().getName(),
                    "{x}", String.valueOf(signLoc.getBlockX()),
                    "{y}", String.valueOf(signLoc.getBlockY()),
                    "{z}", String.valueOf(signLoc.getBlockZ()));
        }
    }

    private void sendTravelInstructions(Player player, MarketListing listing, String headerKey) {
        // Coordinates come from the stored listing fields, so this works without touching the
        // world.
        if (headerKey != null) {
            plugin.getMessages().send(player, headerKey);
        }
        plugin.getMessages().send(player, "market.travel-instructions",
                "{world}", listing.world(),
                "{x}", String.valueOf(listing.x()),
                "{y}", String.valueOf(listing.y()),
                "{z}", String.valueOf(listing.z()));
    }

    // ---------------------------------------------------------------------
    // Mail (remote deposits)
    // ---------------------------------------------------------------------

    public boolean acceptsRemoteMail(String mailboxId) {
        // An explicit per-mailbox setting wins; null means it was never set, and the config
        // default applies.
        Boolean stored = store.acceptsMail(mailboxId);
        return stored != null ? stored : plugin.getConfigManager().isMarketMailDefaultAccepts();
    }

    public boolean toggleAcceptsRemoteMail(Player actor, String mailboxId) {
        UUID owner = plugin.getClaimDataStore().getMailboxOwner(mailboxId).orElse(null);
        // Only the mailbox owner or a market admin may toggle; a denied call returns the current
        // state unchanged.
        if (owner == null || (!owner.equals(actor.getUniqueId())
                && !actor.hasPermission(PERM_ADMIN))) {
            plugin.getMessages().send(actor, "general.no-permission");
            return acceptsRemoteMail(mailboxId);
        }
        // The effective value, including the config default, is flipped and stored explicitly, so
        // the mailbox no longer follows the default afterwards.
        boolean next = !acceptsRemoteMail(mailboxId);
        store.setAcceptsMail(mailboxId, next);
        store.saveIfDirty();
        plugin.getMessages().send(actor, next ? "market.mail-accepting-on" : "market.mail-accepting-off",
                "{id}", formatMailboxLabel(mailboxId));
        return next;
    }

    /** Collect every mailbox the viewer owns or that is currently accepting remote mail (excluding mailboxes marked as for sale). */
    public List<MailboxEntry> collectOwnedMailboxes(Player viewer, boolean onlyAcceptingOrOwned, UUID filterOwner) {
        // Filters run in order: owner filter, for-sale mailboxes, then, when onlyAcceptingOrOwned
        // is set, the viewer must own the mailbox, be a market admin, or the mailbox must accept
        // mail.
        List<MailboxEntry> result = new ArrayList<>();
        ClaimDataStore dataStore = plugin.getClaimDataStore();
        for (Map.Entry<String, UUID> entry : dataStore.getAllMailboxes().entrySet()) {
            String mailboxId = entry.getKey();
            UUID ownerId = entry.getValue();
            if (mailboxId == null || ownerId == null) continue;
            if (filterOwner != null && !filterOwner.equals(ownerId)) continue;
            if (isMailboxStillForSale(mailboxId)) {
                continue;
            }
            boolean isViewerOwner = viewer != null && ownerId.equals(viewer.getUniqueId());
            boolean accepts = acceptsRemoteMail(mailboxId);
            if (onlyAcceptingOrOwned && !accepts && !isViewerOwner
                    && (viewer == null || !viewer.hasPermission(PERM_ADMIN))) {
                continue;
            }
            // Location falls back from container to sign to the GriefPrevention claim's first
            // corner; with none of these the entry shows world "world" at 0,0,0.
            Location loc = plugin.getClaimDataStore().getMailboxContainerLocation(mailboxId).orElse(null);
            if (loc == null) {
                loc = plugin.getClaimDataStore().getMailboxSignLocation(mailboxId).orElse(null);
            }
            String worldName = "world";
            int x = 0, y = 0, z = 0;
            if (loc != null && loc.getWorld() != null) {
                worldName = loc.getWorld().getName();
                x = loc.getBlockX(); y = loc.getBlockY(); z = loc.getBlockZ();
            } else if (!mailboxId.startsWith("v:")) {
                Object claim = gp.findClaimById(mailboxId).orElse(null);
                if (claim != null) {
                    worldName = gp.getClaimWorld(claim).orElse("world");
                    GPBridge.ClaimCorners corners = gp.getClaimCorners(claim).orElse(null);
                    if (corners != null) {
                        x = corners.x1; y = corners.y1; z = corners.z1;
                    }
                }
            }
            String parentClaimId = resolveParentClaimId(mailboxId, loc);
            // Viewers banned from the parent claim do not see other players' mailboxes there;
            // owners always see their own.
            if (viewer != null && !isViewerOwner && parentClaimId != null
                    && isBannedFromClaim(viewer.getUniqueId(), parentClaimId)) {
                continue;
            }
            UUID parentOwnerId = parentClaimId != null
                    ? gp.findClaimById(parentClaimId).map(gp::getClaimOwner).orElse(null)
                    : null;
            // soldMailbox is true when the parent claim's owner is known and differs from the
            // mailbox owner.
            boolean soldMailbox = parentOwnerId != null && !parentOwnerId.equals(ownerId);
            OfflinePlayer op = Bukkit.getOfflinePlayer(ownerId);
            // Unknown player names fall back to the first 8 characters of the UUID.
            String ownerName = op.getName() != null ? op.getName() : ownerId.toString().substring(0, 8);
            String parentName = parentClaimId != null
                    ? dataStore.getCustomName(parentClaimId).orElse("Claim #" + parentClaimId)
                    : "Claim";
            // A custom name for the mailbox wins; otherwise the label is built from the owner name
            // and the parent's custom name or "Claim #" plus its id.
            String displayName = dataStore.getCustomName(mailboxId)
                    .orElse(ownerName + "'s Mailbox (" + parentName + ")");
            result.add(new MailboxEntry(mailboxId, parentClaimId, displayName, ownerId, ownerName,
                    parentOwnerId, worldName, x, y, z, accepts, soldMailbox));
        }
        // Sorted case-insensitively by owner name, with ties broken by mailbox id, so the order is
        // stable.
        result.sort(Comparator.comparing((MailboxEntry e) -> e.ownerName().toLowerCase(Locale.ROOT))
                .thenComparing(MailboxEntry::mailboxId));
        return result;
    }

    /**
     * Row data for mailbox lists built by collectOwnedMailboxes; x, y, z are block coordinates,
     * and parentOwnerId is null when no parent claim or owner resolves.
     */
    public record MailboxEntry(
            String mailboxId,
            String parentClaimId,
            String displayName,
            UUID ownerId,
            String ownerName,
            UUID parentOwnerId,
            String worldName,
            int x, int y, int z,
            boolean acceptsMail,
            boolean soldMailbox) {}

    public void openRemoteDeposit(Player sender, String mailboxId) {
        // Mail must be enabled globally and deposits allowed; mailboxes still for sale are
        // reported as not found.
        if (!plugin.getConfigManager().isMarketMailEnabled()
                || !plugin.getConfigManager().isMarketMailDepositAllowed()) {
            plugin.getMessages().send(sender, "market.mail-disabled");
            return;
        }
        UUID owner = plugin.getClaimDataStore().getMailboxOwner(mailboxId).orElse(null);
        if (owner == null || isMailboxStillForSale(mailboxId)) {
            plugin.getMessages().send(sender, "mailbox.claim-not-found");
            return;
        }
        boolean isOwner = owner.equals(sender.getUniqueId());
        // Owners opening their own mailbox remotely need both the config switch and the open-own
        // permission; other senders need the deposit permission, mail acceptance, and no ban on
        // the parent claim.
        if (isOwner) {
            if (!plugin.getConfigManager().isMarketMailOwnerRemoteOpenAllowed()
                    || !sender.hasPermission(PERM_MAIL_OPEN_OWN)) {
                plugin.getMessages().send(sender, "market.mail-owner-remote-disabled");
                return;
            }
        } else {
            if (!sender.hasPermission(PERM_MAIL_DEPOSIT)) {
                plugin.getMessages().send(sender, "general.no-permission");
                return;
            }
            if (!acceptsRemoteMail(mailboxId)) {
                plugin.getMessages().send(sender, "market.mail-not-accepting");
                return;
            }
            String parentId = resolveParentClaimId(mailboxId, null);
            if (parentId != null && isBannedFromClaim(sender.getUniqueId(), parentId)) {
                plugin.getMessages().send(sender, "market.banned-from-claim");
                return;
            }
        }
        sender.closeInventory();
        plugin.getMailboxListener().openRemoteMailbox(sender, mailboxId, isOwner);
    }

    /** Ask the sender for a letter message via chat, then deliver it as a letter item to the mailbox. */
    public void promptAndSendLetter(Player sender, String mailboxId, Runnable reopenGui) {
        // Same gating as openRemoteDeposit, except letters have their own config switch and
        // permission, and the owner may always write to their own mailbox.
        if (!plugin.getConfigManager().isMarketMailEnabled()
                || !plugin.getConfigManager().isMarketMailLettersAllowed()) {
            plugin.getMessages().send(sender, "market.mail-letters-disabled");
            return;
        }
        if (!sender.hasPermission(PERM_MAIL_LETTER)) {
            plugin.getMessages().send(sender, "general.no-permission");
            return;
        }
        UUID owner = plugin.getClaimDataStore().getMailboxOwner(mailboxId).orElse(null);
        if (owner == null || isMailboxStillForSale(mailboxId)) {
            plugin.getMessages().send(sender, "mailbox.claim-not-found");
            return;
        }
        boolean isOwner = owner.equals(sender.getUniqueId());
        if (!isOwner && !acceptsRemoteMail(mailboxId)) {
            plugin.getMessages().send(sender, "market.mail-not-accepting");
            return;
        }
        String parentId = resolveParentClaimId(mailboxId, null);
        if (!isOwner && parentId != null && isBannedFromClaim(sender.getUniqueId(), parentId)) {
            plugin.getMessages().send(sender, "market.banned-from-claim");
            return;
        }
        OfflinePlayer recipient = Bukkit.getOfflinePlayer(owner);
        // The recipient is the mailbox owner; an unknown name shows as Player.
        String recipientName = recipient.getName() != null ? recipient.getName() : "Player";
        sender.closeInventory();
        // reopenGui runs after each delivery attempt, whether or not the letter fit, and is also
        // passed to the prompt manager as its final argument.
        plugin.getChatPromptManager().begin(sender, "market.letter-prompt",
                new String[]{ "{player}", recipientName },
                text -> {
                    // The configured letter length is raised to at least 32 characters, and longer
                    // text is cut, not rejected.
                    int maxLen = Math.max(32, plugin.getConfigManager().getMarketMailLetterMaxLength());
                    String body = text.length() > maxLen ? text.substring(0, maxLen) : text;
                    ItemStack letter = buildLetterItem(sender.getName(), recipientName, body);
                    plugin.getMailboxListener().deliverLetterItem(sender, mailboxId, letter, delivered -> {
                        if (delivered) {
                            plugin.getMessages().send(sender, "market.letter-sent", "{player}", recipientName);
                            // The owner is notified only when the letter actually landed in the
                            // mailbox.
                            notifyMailReceived(mailboxId, sender, true);
                        } else {
                            plugin.getMessages().send(sender, "market.letter-mailbox-full",
                                    "{player}", recipientName);
                        }
                        if (reopenGui != null) reopenGui.run();
                    });
                },
                reopenGui);
    }

    private ItemStack buildLetterItem(String senderName, String recipientName, String message) {
        // A letter is a single paper item named after the sender, with a lore line for recipient
        // and local send time, a blank line, then the body wrapped at 38 characters; the enchant
        // glow marks it visually.
        ItemStack paper = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = paper.getItemMeta();
        if (meta != null) {
            LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();
            Mini.setDisplayName(meta, legacy.deserialize("&e\u2709 Letter from &f" + senderName)
                    .decoration(TextDecoration.ITALIC, false));
            List<Component> lore = new ArrayList<>();
            // A new SimpleDateFormat per call avoids sharing that formatter, which is not
            // thread-safe, across threads.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            lore.add(legacy.deserialize("&8To: &7" + recipientName + " &8\u2022 &7" + date)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            for (String line : wrapText(message, 38)) {
                lore.add(Component.text(line, NamedTextColor.WHITE)
                        .decoration(TextDecoration.ITALIC, false));
            }
            Mini.setLore(meta, lore);
            Mini.applyEnchantGlow(meta);
            paper.setItemMeta(meta);
        }
        return paper;
    }

    private static List<String> wrapText(String text, int width) {
        // Greedy word wrap: words split on whitespace runs are added until the next one would pass
        // the width. With width 10, "hello big world" gives "hello big" and "world". A single word
        // longer than the width stays whole on its own line.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder current = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (current.length() > 0 && current.length() + 1 + word.length() > width) {
                lines.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) current.append(' ');
            current.append(word);
        }
        if (current.length() > 0) lines.add(current.toString());
        return lines;
    }

    /** Notify the mailbox owner when mail arrives, or count it as unread if the owner is offline. */
    public void notifyMailReceived(String mailboxId, Player sender, boolean letter) {
        UUID ownerId = plugin.getClaimDataStore().getMailboxOwner(mailboxId).orElse(null);
        // Mail the owner sends to their own mailbox triggers nothing; a null sender is shown as
        // Someone.
        if (ownerId == null || (sender != null && ownerId.equals(sender.getUniqueId()))) return;
        Player onlineOwner = Bukkit.getPlayer(ownerId);
        String senderName = sender != null ? sender.getName() : "Someone";
        if (onlineOwner != null && onlineOwner.isOnline()) {
            plugin.getMessages().send(onlineOwner,
                    letter ? "market.mail-received-letter" : "market.mail-received-gift",
                    "{player}", senderName,
                    "{id}", formatMailboxLabel(mailboxId));
        } else {
            // Offline owners get their unread counter raised and saved, so it survives a restart
            // until they next join.
            store.addUnread(ownerId);
            store.saveIfDirty();
        }
    }

    /**
     * MONITOR priority runs after other listeners. takeUnread consumes the counter, so the notice
     * shows once; it is delayed 60 ticks (three seconds at 20 ticks per second) and skipped if the
     * player has left by then.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        int unread = store.takeUnread(player.getUniqueId());
        if (unread > 0) {
            store.saveIfDirty();
            SchedulerAdapter.runLaterEntity(plugin, player, () -> {
                if (player.isOnline()) {
                    plugin.getMessages().send(player, "market.mail-unread-join", "{count}", String.valueOf(unread));
                }
            }, 60L);
        }
    }

    public String formatMailboxLabel(String mailboxId) {
        // Numeric claim ids render as "#" plus the id. Ids starting with "v:" with at least five
        // colon-separated parts show parts three to five joined by commas, e.g. "v:a:b:c:d" gives
        // "b,c,d"; shorter ones are shown raw.
        if (mailboxId == null) return "?";
        if (!mailboxId.startsWith("v:")) return "#" + mailboxId;
        String[] parts = mailboxId.split(":");
        if (parts.length >= 5) {
            return parts[2] + "," + parts[3] + "," + parts[4];
        }
        return mailboxId;
    }

    private boolean isBannedFromClaim(UUID playerId, String claimId) {
        if (playerId == null || claimId == null) return false;
        // A public ban blocks everyone; otherwise only players in the claim's banned set are
        // blocked.
        ClaimDataStore.ClaimData data = plugin.getClaimDataStore().get(claimId);
        return data.bans.publicBanned || data.bans.bannedPlayers.contains(playerId);
    }

    // ---------------------------------------------------------------------
    // /claim removelisting
    // ---------------------------------------------------------------------

    /**
     * Remove an active for-sale listing by listing key, claim ID or parent claim ID.
     * Allowed for the listing/claim owner and for admins.
     */
    public boolean removeForSaleListing(Player actor, String idOrKey) {
        // A blank argument prints usage. Admin status accepts any of three permission nodes.
        if (idOrKey == null || idOrKey.isBlank()) {
            plugin.getMessages().send(actor, "market.removelisting-usage");
            return false;
        }
        boolean isAdmin = actor.hasPermission(PERM_ADMIN)
                || actor.hasPermission("griefprevention.admin")
                || actor.hasPermission("griefprevention.sign.admin");

        List<MarketListing> matches = new ArrayList<>();
        // An exact listing key wins. Otherwise listings whose claim id or parent claim id match
        // case-insensitively are gathered, and only the first one found is acted on.
        MarketListing direct = store.get(idOrKey);
        if (direct != null) {
            matches.add(direct);
        } else {
            for (MarketListing listing : store.listings()) {
                if (idOrKey.equalsIgnoreCase(listing.claimId())
                        || idOrKey.equalsIgnoreCase(listing.parentClaimId())) {
                    matches.add(listing);
                }
            }
        }
        if (matches.isEmpty()) {
            plugin.getMessages().send(actor, "market.removelisting-not-found", "{id}", idOrKey);
            return false;
        }
        MarketListing target = matches.get(0);
        String ownerCheckClaimId = target.displayClaimId();
        // Permission is judged on that first match: the stored owner, the GriefPrevention owner of
        // the display claim, or an admin.
        boolean ownsClaim = (target.owner() != null && target.owner().equals(actor.getUniqueId()))
                || (ownerCheckClaimId != null
                        && gp.findClaimById(ownerCheckClaimId).map(c -> gp.isOwner(c, actor.getUniqueId())).orElse(false));
        if (!ownsClaim && !isAdmin) {
            plugin.getMessages().send(actor, "general.no-permission");
            return false;
        }
        // An active rental cannot be removed here; the actor is pointed at the eviction command
        // with the configured notice period instead.
        if (target.type() == MarketListing.Type.RENT && isListingCurrentlyRented(target)) {
            plugin.getMessages().send(actor, "eviction.active-renter");
            plugin.getMessages().send(actor, "eviction.start-eviction-notice",
                    "{command}", "/claim evict " + target.claimId(),
                    "{duration}", plugin.getRentalSignManager().getEvictionNoticePeriodDisplay());
            return false;
        }
        // The index entry is removed and saved before the world changes, so the listing disappears
        // even if the sign turns out to be gone.
        store.remove(target.id());
        store.saveIfDirty();
        Location signLoc = target.signLocation();
        if (signLoc != null && signLoc.getWorld() != null) {
            SchedulerAdapter.runAtLocation(plugin, signLoc, () -> {
                Block block = signLoc.getBlock();
                if (block.getState() instanceof Sign sign) {
                    String signKind = sign.getPersistentDataContainer().get(key("sign.kind"), PersistentDataType.STRING);
                    // The block is cleared only when it still carries a sign kind, so a plain sign
                    // placed there meanwhile is kept.
                    if (signKind != null) {
                        block.setType(Material.AIR);
                    }
                }
                // Removing a mailbox listing also clears the mailbox record, forgets its market
                // state, and deletes the GriefPrevention claim when that claim is a subdivision.
                if (target.type() == MarketListing.Type.MAILBOX && target.claimId() != null) {
                    ClaimDataStore ds = plugin.getClaimDataStore();
                    ds.clearMailbox(target.claimId());
                    ds.save();
                    store.forgetMailbox(target.claimId());
                    // Also delete GP claim if it's a subdivision
                    if (!target.claimId().startsWith("v:")) {
                        gp.findClaimById(target.claimId()).ifPresent(sub -> {
                            if (gp.isSubdivision(sub)) {
                                gp.deleteClaim(sub);
                            }
                        });
                    }
                }
            });
        }
        // Success is reported right away, before the scheduled world cleanup has run.
        plugin.getMessages().send(actor, "market.removelisting-success",
                "{id}", target.displayClaimId() != null ? target.displayClaimId() : target.id());
        return true;
    }

    // ---------------------------------------------------------------------
    // Abandon / untrust guards — block actions that would affect active listings
    // ---------------------------------------------------------------------

    /** Single offending entry feeding either the abandon or untrust block formatter. */
    public record BlockingListing(String claimId, String targetId, String kindLabel, String detail,
                                  boolean requiresEvict, String actionCommand) { }

    /**
     * Walk every listing (rental/sell/mailbox) targeting {@code mainClaimId} or
     * any sub-claim of it, and emit a {@link BlockingListing} per active or pending listing.
     */
    public List<BlockingListing> collectBlockingListingsForClaim(Object mainClaim, String mainClaimId) {
        // Three sources are checked: the main claim's rental, sold mailboxes inside it, and market
        // listings pointing at it or its subclaims. Rental and sold-mailbox entries carry
        // requiresEvict true; listings only need cancelling.
        List<BlockingListing> list = new ArrayList<>();
        if (mainClaimId == null) return list;
        ClaimDataStore ds = plugin.getClaimDataStore();
        long now = System.currentTimeMillis();
        boolean bypassEviction = false;
        ClaimDataStore.RentalData rental = ds.getRental(mainClaimId).orElse(null);
        // An active rental blocks until an eviction notice for the claim has taken effect; the
        // detail shows time left on the notice if one exists, else time until expiry.
        if (rental != null && rental.expiry > now) {
            ClaimDataStore.EvictionData ev = ds.getEviction(mainClaimId).orElse(null);
            boolean effective = ev != null && now >= ev.effectiveAt;
            if (!effective && !bypassEviction) {
                String renterName = playerName(rental.renter);
                String detail = ev != null
                        ? "renter: " + renterName + " \u2014 eviction in " + formatShortDuration(ev.effectiveAt - now)
                        : "renter: " + renterName + " \u2014 expires in " + formatShortDuration(rental.expiry - now);
                list.add(new BlockingListing(mainClaimId, mainClaimId, "RENTAL", detail, true,
                        "/claim evict " + mainClaimId));
            }
        }
        // Ids of direct subclaims from GriefPrevention; mailboxes with "v:" ids are matched
        // instead by resolving their parent claim.
        Set<String> childIds = ConcurrentHashMap.newKeySet();
        if (mainClaim != null) {
            for (Object sub : gp.getSubclaims(mainClaim)) {
                gp.getClaimId(sub).ifPresent(childIds::add);
            }
        }
        UUID mainOwner = mainClaim != null ? gp.getClaimOwner(mainClaim) : null;
        for (Map.Entry<String, UUID> mb : ds.getAllMailboxes().entrySet()) {
            String mbId = mb.getKey();
            UUID buyerId = mb.getValue();
            if (mbId == null || buyerId == null) continue;
            if (isMailboxStillForSale(mbId)) continue;
            boolean inside = childIds.contains(mbId);
            if (!inside && mbId.startsWith("v:")) {
                String resolvedParent = resolveParentClaimId(mbId, null);
                inside = mainClaimId.equals(resolvedParent);
            }
            if (!inside) continue;
            // Mailboxes held by the main claim's owner do not block, nor do those whose eviction
            // has already taken effect.
            if (mainOwner != null && mainOwner.equals(buyerId)) continue;
            ClaimDataStore.EvictionData ev = ds.getEviction(mbId).orElse(null);
            boolean effective = ev != null && now >= ev.effectiveAt;
            if (effective) continue;
            String buyerName = playerName(buyerId);
            String detail = ev != null
                    ? "mailbox buyer: " + buyerName + " \u2014 eviction in " + formatShortDuration(ev.effectiveAt - now)
                    : "mailbox buyer: " + buyerName;
            list.add(new BlockingListing(mainClaimId, mbId, "MAILBOX_SOLD", detail, true,
                    "/claim evict mailbox " + mbId));
        }
        for (MarketListing listing : store.listings()) {
            if (listing.type() == MarketListing.Type.MAILBOX) {
                // For-sale mailbox listings match on parent id, claim id or a subclaim id; SELL
                // listings match only on the main claim id itself.
                boolean matches = mainClaimId.equals(listing.parentClaimId())
                        || mainClaimId.equals(listing.claimId())
                        || (listing.claimId() != null && childIds.contains(listing.claimId()));
                if (matches) {
                    list.add(new BlockingListing(mainClaimId, listing.id(), "MAILBOX_FOR_SALE",
                            "mailbox for sale: " + formatListingPrice(listing), false,
                            "/claim removelisting " + listing.id()));
                }
            } else if (listing.type() == MarketListing.Type.SELL) {
                if (mainClaimId.equals(listing.claimId())) {
                    list.add(new BlockingListing(mainClaimId, listing.id(), "SELL_FOR_SALE",
                            "claim for sale: " + formatListingPrice(listing), false,
                            "/claim removelisting " + listing.id()));
                }
            }
        }
        return list;
    }

    /**
     * Pre-abandon check. If the claim has any active/pending market listing owned by anyone,
     * messages the player and returns true (the abandon should be aborted).
     */
    public boolean checkAndBlockAbandon(Player player, String claimId) {
        // The bypass permission lets the abandon go ahead only when no blocker needs an eviction,
        // so active rentals and sold mailboxes always block.
        if (player == null || claimId == null || claimId.isBlank()) return false;
        Object claim = gp.findClaimById(claimId).orElse(null);
        List<BlockingListing> blockers = collectBlockingListingsForClaim(claim, claimId);
        if (blockers.isEmpty()) return false;
        if (player.hasPermission("griefprevention.eviction.bypass")
                && blockers.stream().noneMatch(BlockingListing::requiresEvict)) {
            return false;
        }
        // Output is a header, a blank line, one clickable line per blocker, a blank line and a
        // footer.
        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();
        Mini.send(player, legacy.deserialize(plugin.getMessages().getRaw(
                "market.abandon-blocked-header", "{id}", claimId)));
        Mini.send(player, Component.empty());
        for (BlockingListing b : blockers) {
            Mini.send(player, formatBlockingLine(b));
        }
        Mini.send(player, Component.empty());
        Mini.send(player, legacy.deserialize(plugin.getMessages().getRaw(
                "market.abandon-blocked-footer")));
        return true;
    }

    /**
     * Untrust guard. Detects active or pending market listings that would be affected
     * by untrusting the given player (or all) within the relevant main claims.
     */
    public boolean checkAndBlockUntrust(Player sender, String targetArg, String explicitClaimId) {
        if (sender == null || targetArg == null || targetArg.isBlank()) return false;
        String trimmed = targetArg.trim();
        // "all" and "public" mean untrust everyone, which widens the checks to every renter, every
        // mailbox buyer and for-sale mailbox listings.
        boolean untrustAll = trimmed.equalsIgnoreCase("all") || trimmed.equalsIgnoreCase("public");

        UUID targetUuid = null;
        String targetDisplay = trimmed;
        if (!untrustAll) {
            // The target is resolved as an exact online name, then as a UUID string, then through
            // an offline lookup by name.
            Player exact = Bukkit.getPlayerExact(trimmed);
            if (exact != null) {
                targetUuid = exact.getUniqueId();
                targetDisplay = exact.getName();
            } else {
                try {
                    targetUuid = UUID.fromString(trimmed);
                    OfflinePlayer op = Bukkit.getOfflinePlayer(targetUuid);
                    if (op.getName() != null) targetDisplay = op.getName();
                } catch (IllegalArgumentException notUuid) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(trimmed);
                    targetUuid = op.getUniqueId();
                    if (op.getName() != null) targetDisplay = op.getName();
                }
            }
            if (targetUuid == null) return false;
        }

        boolean singleClaimScope = false;
        List<Map.Entry<String, Object>> claimsToCheck = new ArrayList<>();
        // Scope is the top-level claim of an explicit claim id; else the top-level claim the
        // sender stands in, if they own it or are an admin; else every top-level claim of the
        // sender's claims, de-duplicated by id. Untrusting everyone always uses the last scope.
        if (!untrustAll && explicitClaimId != null && !explicitClaimId.isBlank()) {
            Optional<Object> explicit = gp.findClaimById(explicitClaimId);
            if (explicit.isPresent()) {
                singleClaimScope = true;
                Object top = topLevelClaim(explicit.get());
                String topId = gp.getClaimId(top).orElse(explicitClaimId);
                claimsToCheck.add(Map.entry(topId, top));
            }
        } else if (!untrustAll) {
            Optional<Object> standing = gp.getClaimAt(sender.getLocation(), sender);
            if (standing.isPresent()) {
                Object top = topLevelClaim(standing.get());
                if (gp.isOwner(top, sender.getUniqueId()) || sender.hasPermission("griefprevention.admin")) {
                    singleClaimScope = true;
                    String topId = gp.getClaimId(top).orElse("?");
                    claimsToCheck.add(Map.entry(topId, top));
                }
            }
        }
        if (claimsToCheck.isEmpty()) {
            singleClaimScope = false;
            Map<String, Object> unique = new LinkedHashMap<>();
            for (Object c : gp.getClaimsFor(sender)) {
                Object top = topLevelClaim(c);
                gp.getClaimId(top).ifPresent(id -> unique.putIfAbsent(id, top));
            }
            claimsToCheck.addAll(unique.entrySet());
        }

        List<BlockingListing> matched = new ArrayList<>();
        ClaimDataStore ds = plugin.getClaimDataStore();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> entry : claimsToCheck) {
            String mainId = entry.getKey();
            Object mainClaim = entry.getValue();

            ClaimDataStore.RentalData rental = ds.getRental(mainId).orElse(null);
            // For a single target, only a rental that target holds blocks; eviction notices are
            // not consulted in this check.
            if (rental != null && rental.expiry > now && (untrustAll || rental.renter.equals(targetUuid))) {
                String renterName = playerName(rental.renter);
                String detail = "renter: " + renterName + " \u2014 expires in "
                        + formatShortDuration(rental.expiry - now);
                matched.add(new BlockingListing(mainId, mainId, "RENTAL", detail, true,
                        "/claim evict " + mainId));
            }

            Set<String> childIds = ConcurrentHashMap.newKeySet();
            for (Object sub : gp.getSubclaims(mainClaim)) {
                gp.getClaimId(sub).ifPresent(childIds::add);
            }
            UUID mainOwner = gp.getClaimOwner(mainClaim);
            for (Map.Entry<String, UUID> mb : ds.getAllMailboxes().entrySet()) {
                String mbId = mb.getKey();
                UUID buyerId = mb.getValue();
                if (mbId == null || buyerId == null) continue;
                if (isMailboxStillForSale(mbId)) continue;
                // Mailbox membership uses the same subclaim-or-resolved-parent rule as the abandon
                // guard, skipping mailboxes the main owner holds and, for a single target, ones
                // the target did not buy.
                boolean inside = childIds.contains(mbId) || (mbId.startsWith("v:")
                        && mainId.equals(resolveParentClaimId(mbId, null)));
                if (!inside) continue;
                if (mainOwner != null && mainOwner.equals(buyerId)) continue;
                if (!untrustAll && !buyerId.equals(targetUuid)) continue;
                matched.add(new BlockingListing(mainId, mbId, "MAILBOX_SOLD",
                        "mailbox buyer: " + playerName(buyerId), true,
                        "/claim evict mailbox " + mbId));
            }

            // For-sale mailbox listings are reported only when untrusting everyone.
            if (untrustAll) {
                for (MarketListing listing : store.listings()) {
                    if (listing.type() == MarketListing.Type.MAILBOX) {
                        boolean inside = mainId.equals(listing.parentClaimId())
                                || (listing.claimId() != null && childIds.contains(listing.claimId()));
                        if (inside) {
                            matched.add(new BlockingListing(mainId, listing.id(), "MAILBOX_FOR_SALE",
                                    "mailbox for sale: " + formatListingPrice(listing), false,
                                    "/claim removelisting " + listing.id()));
                        }
                    }
                }
            }
        }

        if (matched.isEmpty()) return false;

        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();
        // The header wording depends on whether one claim or all of the sender's claims were
        // checked.
        String headerKey = singleClaimScope
                ? "market.untrust-blocked-header-single"
                : "market.untrust-blocked-header-all";
        Mini.send(sender, legacy.deserialize(plugin.getMessages().getRaw(headerKey,
                "{player}", untrustAll ? "all" : targetDisplay)));
        Mini.send(sender, Component.empty());
        for (BlockingListing b : matched) {
            Mini.send(sender, formatBlockingLine(b));
        }
        Mini.send(sender, Component.empty());
        Mini.send(sender, legacy.deserialize(plugin.getMessages().getRaw("market.untrust-blocked-footer")));
        return true;
    }

    /**
     * Evict entries get a red [EVICT] button and listings a gold [CANCEL] button; clicking either
     * runs the stored command as the viewer, and hovering shows the command.
     */
    private Component formatBlockingLine(BlockingListing b) {
        Component prefix = Component.text(" Claim #" + b.claimId() + " ", NamedTextColor.GRAY);
        Component button;
        if (b.requiresEvict()) {
            button = Component.text("[EVICT]", NamedTextColor.RED, TextDecoration.BOLD)
                    .hoverEvent(HoverEvent.showText(Component.text("Click to run " + b.actionCommand(),
                            NamedTextColor.YELLOW)))
                    .clickEvent(ClickEvent.runCommand(b.actionCommand()));
        } else {
            button = Component.text("[CANCEL]", NamedTextColor.GOLD, TextDecoration.BOLD)
                    .hoverEvent(HoverEvent.showText(Component.text(
                            "Click to remove listing (" + b.actionCommand() + ")", NamedTextColor.YELLOW)))
                    .clickEvent(ClickEvent.runCommand(b.actionCommand()));
        }
        Component suffix = Component.text(" \u2014 " + b.detail(), NamedTextColor.GRAY);
        return prefix.append(button).append(suffix);
    }

    private Object topLevelClaim(Object claim) {
        // Walks parents to the outermost claim, stopping when a claim reports itself as its own
        // parent; a null input returns null.
        Object cur = claim;
        while (cur != null) {
            Optional<Object> parent = gp.getParentClaim(cur);
            if (parent.isEmpty() || parent.get() == cur) break;
            cur = parent.get();
        }
        return cur;
    }

    private static String playerName(UUID id) {
        // An offline lookup so that names of players who are not online still resolve; unknown
        // names fall back to the first 8 UUID characters.
        if (id == null) return "Unknown";
        OfflinePlayer op = Bukkit.getOfflinePlayer(id);
        return op.getName() != null ? op.getName() : id.toString().substring(0, 8);
    }

    public static String formatShortDuration(long millis) {
        // Counts whole minutes and shows at most two units. 90,061,000 ms is 1501 minutes, i.e. 1
        // day, 1 hour and 1 minute, shown as "1d 1h". A positive value under a minute shows "1m";
        // zero or negative shows "0m".
        if (millis <= 0) return "0m";
        long totalMinutes = millis / 60_000L;
        long days = totalMinutes / (60L * 24L);
        long hours = (totalMinutes % (60L * 24L)) / 60L;
        long mins = totalMinutes % 60L;
        if (days > 0) return hours > 0 ? days + "d " + hours + "h" : days + "d";
        if (hours > 0) return mins > 0 ? hours + "h " + mins + "m" : hours + "h";
        return Math.max(1, mins) + "m";
    }

    public List<MarketListing> getListingsForParentOrMainClaim(String mainClaimId) {
        // Matches on claim id or parent claim id, in the store's iteration order.
        List<MarketListing> out = new ArrayList<>();
        if (mainClaimId == null) return out;
        for (MarketListing l : store.listings()) {
            if (mainClaimId.equals(l.claimId()) || mainClaimId.equals(l.parentClaimId())) {
                out.add(l);
            }
        }
        return out;
    }

    public Collection<MarketListing> allListings() { return store.listings(); }

    private String decodeItemDisplayName(String b64) {
        // Base64 is decoded and read with BukkitObjectInputStream as a serialized ItemStack. A
        // plain display name wins; otherwise the material name is title-cased, e.g. DIAMOND_SWORD
        // becomes "Diamond Sword". Any failure, including a decoded object that is not an
        // ItemStack, returns null.
        if (b64 == null || b64.isEmpty()) return null;
        try {
            byte[] data = Base64.getDecoder().decode(b64);
            try (BukkitObjectInputStream ois = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
                Object decoded = ois.readObject();
                if (!(decoded instanceof ItemStack stack)) return null;
                String plainName = Mini.getDisplayNamePlain(stack.getItemMeta());
                if (plainName != null && !plainName.isEmpty()) return plainName;
                String[] words = stack.getType().name().toLowerCase(Locale.ROOT).split("_");
                StringBuilder sb = new StringBuilder();
                for (String w : words) {
                    if (w.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static UUID parseUuid(String raw) {
        // Blank or malformed UUIDs yield null, so callers can fall back to another owner source.
        if (raw == null || raw.isBlank()) return null;
        try { return UUID.fromString(raw); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * A number with optional decimals plus one k, m or b suffix in any case; group 1 is the number
     * and group 2 the suffix.
     */
    private static final Pattern SHORTHAND_AMOUNT = Pattern.compile("^(\\d+(?:\\.\\d+)?)([kmb])$", Pattern.CASE_INSENSITIVE);
    /**
     * Upper bound for normalized prices: two billion.
     */
    private static final BigDecimal MAX_ECO_AMOUNT = new BigDecimal("2000000000");
}
