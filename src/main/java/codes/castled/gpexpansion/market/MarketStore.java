/*
 * Keeps the whole market in memory in concurrent maps and writes it to market.yml in the plugin's
 * data folder: sign listings keyed by location id, each buyer's recent purchases, per-mailbox
 * accept-mail flags and per-player unread counts. load() replaces all in-memory state from the
 * file, and save() rebuilds the file from scratch. Mutators set a volatile dirty flag, so a
 * periodic saveIfDirty() writes only after a change. load() and save() are synchronized with each
 * other, while the map operations rely on ConcurrentHashMap alone.
 */
package codes.castled.gpexpansion.market;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.util.EcoKind;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists the market to {@code market.yml}: the location-indexed sign listings,
 * each player's most-recent purchases, and mailbox mail state (the accept-mail
 * flag plus an unread counter).
 *
 * <p>Listing and mailbox ids are stored with dots escaped, since YAML treats
 * dots as path separators.
 */
public final class MarketStore {
    /** How many recent purchases we keep per player. */
    private static final int MAX_PURCHASES_PER_PLAYER = 100;

    private final GPExpansionPlugin plugin;
    private final File file;
    /**
     * Keyed by the raw MarketListing.id(). Dots are escaped only in the YAML path.
     */
    private final Map<String, MarketListing> listings = new ConcurrentHashMap<>();
    private final Map<UUID, List<Purchase>> purchases = new ConcurrentHashMap<>();
    /** mailboxId -> true (accepting) / false (disabled); absent = not set. */
    private final Map<String, Boolean> mailboxAcceptsMail = new ConcurrentHashMap<>();
    /** recipient -> unread mail count. */
    private final Map<UUID, Integer> unreadMail = new ConcurrentHashMap<>();
    /**
     * Set by every mutator here, and cleared by a successful load() or at the start of save().
     */
    private volatile boolean dirty;

    public MarketStore(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "market.yml");
    }

    /**
     * All four maps are cleared first, so a missing file leaves an empty market rather than
     * keeping stale entries.
     */
    public synchronized void load() {
        listings.clear();
        purchases.clear();
        mailboxAcceptsMail.clear();
        unreadMail.clear();

        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection listingSection = yaml.getConfigurationSection("listings");
        if (listingSection != null) {
            for (String key : listingSection.getKeys(false)) {
                ConfigurationSection s = listingSection.getConfigurationSection(key);
                if (s == null) continue;
                MarketListing.Type type = parseType(s.getString("type"));
                String world = s.getString("world");
                if (type == null || world == null) continue;
                // The section key is never decoded. The id is rebuilt from world/x/y/z, so the
                // escaped key only has to be unique within the file.
                MarketListing l = new MarketListing(type, world, s.getInt("x"), s.getInt("y"), s.getInt("z"));
                l.claimId(s.getString("claim"));
                l.parentClaimId(s.getString("parent"));
                l.owner(parseUuid(s.getString("owner")));
                // A missing or unknown eco-kind becomes MONEY, while a missing owner UUID stays
                // null.
                l.ecoKind(parseKind(s.getString("eco-kind")));
                l.ecoAmount(s.getString("eco-amount"));
                l.perClick(s.getString("per-click"));
                l.maxCap(s.getString("max-cap"));
                l.itemName(s.getString("item"));
                l.createdAt(s.getLong("created"));
                l.hidden(s.getBoolean("hidden", false));
                l.note(s.getString("note"));
                // The defaults here, false and true, match what save() leaves out, so an omitted
                // key round-trips to the same value.
                l.allowTeleport(s.getBoolean("teleport", true));
                // A listing with no claim id is dropped on load. It will also be gone from the
                // next save.
                if (l.claimId() != null) listings.put(l.id(), l);
            }
        }

        ConfigurationSection purchaseSection = yaml.getConfigurationSection("purchases");
        if (purchaseSection != null) {
            for (String playerKey : purchaseSection.getKeys(false)) {
                UUID buyer = parseUuid(playerKey);
                if (buyer == null) continue;
                List<Purchase> list = new ArrayList<>();
                for (Map<?, ?> row : purchaseSection.getMapList(playerKey)) {
                    Object claim = row.get("claim");
                    if (claim == null) continue;
                    Object time = row.get("time");
                    Object price = row.get("price");
                    // Non-numeric times load as 0 and missing prices as "", which is the same
                    // empty price recordPurchase stores for null.
                    list.add(new Purchase(String.valueOf(claim),
                        time instanceof Number number ? number.longValue() : 0L,
                        price == null ? "" : String.valueOf(price)));
                }
                if (!list.isEmpty()) purchases.put(buyer, list);
            }
        }

        ConfigurationSection acceptSection = yaml.getConfigurationSection("mail.accepts");
        if (acceptSection != null) {
            for (String key : acceptSection.getKeys(false)) {
                mailboxAcceptsMail.put(decodeKey(key), acceptSection.getBoolean(key));
            }
        }
        ConfigurationSection unreadSection = yaml.getConfigurationSection("mail.unread");
        if (unreadSection != null) {
            for (String key : unreadSection.getKeys(false)) {
                UUID owner = parseUuid(key);
                // Only positive counts are kept, so a zero or negative count in the file reads the
                // same as no unread mail.
                if (owner != null && unreadSection.getInt(key) > 0) {
                    unreadMail.put(owner, unreadSection.getInt(key));
                }
            }
        }
        dirty = false;
    }

    public synchronized void save() {
        // Cleared before the snapshot, so a change made while it is written marks the store again.
        dirty = false;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
            "GPExpansion Claim Market data. Listings mirror rent/sell/mailbox signs and are",
            "kept in sync automatically; edit prices and visibility from /claim market instead."));

        for (MarketListing l : listings.values()) {
            // Dots become %2E, so a listing in world "my.world" is stored under the key
            // "my%2Eworld:1:2:3" rather than split into nested sections.
            String base = "listings." + encodeKey(l.id()) + ".";
            yaml.set(base + "type", l.type().name());
            yaml.set(base + "world", l.world());
            yaml.set(base + "x", l.x());
            yaml.set(base + "y", l.y());
            yaml.set(base + "z", l.z());
            yaml.set(base + "claim", l.claimId());
            yaml.set(base + "parent", l.parentClaimId());
            yaml.set(base + "owner", l.owner() == null ? null : l.owner().toString());
            yaml.set(base + "eco-kind", l.ecoKind() == null ? null : l.ecoKind().name());
            yaml.set(base + "eco-amount", l.ecoAmount());
            yaml.set(base + "per-click", l.perClick());
            yaml.set(base + "max-cap", l.maxCap());
            yaml.set(base + "item", l.itemName());
            yaml.set(base + "created", l.createdAt());
            // Only values that differ from the load defaults are written, which keeps typical
            // entries short.
            if (l.hidden()) yaml.set(base + "hidden", true);
            if (l.note() != null) yaml.set(base + "note", l.note());
            if (!l.allowTeleport()) yaml.set(base + "teleport", false);
        }

        purchases.forEach((buyer, list) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Purchase p : list) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("claim", p.claimId());
                row.put("time", p.time());
                row.put("price", p.price());
                rows.add(row);
            }
            // A UUID's string form has no dots, so buyer and recipient keys need no escaping.
            yaml.set("purchases." + buyer, rows);
        });

        mailboxAcceptsMail.forEach((box, accepts) -> yaml.set("mail.accepts." + encodeKey(box), accepts));
        unreadMail.forEach((owner, count) -> yaml.set("mail.unread." + owner, count));

        try {
            yaml.save(file);
        } catch (IOException e) {
            // Re-marking the store after a failed write makes the next saveIfDirty() try again.
            dirty = true;
            plugin.getLogger().warning("Failed saving market.yml: " + e.getMessage());
        }
    }

    public void saveIfDirty() {
        // Unsynchronized check, but save() itself is synchronized, so overlapping calls write one
        // after another.
        if (dirty) save();
    }

    public void markDirty() {
        dirty = true;
    }

    // ==================== Listings ====================

    public Collection<MarketListing> listings() {
        // A live view of the map's values: later puts and removes show up in it, and iteration
        // does not throw on concurrent change.
        return listings.values();
    }

    public MarketListing get(String id) {
        return id == null ? null : listings.get(id);
    }

    public void put(MarketListing listing) {
        // A listing at the same sign location replaces the old one. Editing a listing's fields
        // through its setters does not set dirty, so callers that change a listing in place call
        // markDirty().
        listings.put(listing.id(), listing);
        dirty = true;
    }

    public MarketListing remove(String id) {
        MarketListing removed = id == null ? null : listings.remove(id);
        if (removed != null) dirty = true;
        return removed;
    }

    public List<MarketListing> forClaim(String claimId) {
        List<MarketListing> result = new ArrayList<>();
        if (claimId == null) return result;
        for (MarketListing l : listings.values()) {
            // Matches only the listing's own claim id. A mailbox is found under its own claim, not
            // under its parent.
            if (claimId.equals(l.claimId())) result.add(l);
        }
        return result;
    }

    // ==================== Purchases ====================

    /** Records a completed purchase, newest-first, deduping by claim, and marks the store dirty. */
    public void recordPurchase(UUID buyer, String claimId, String price) {
        // The list is copied, edited and swapped in whole, so a list handed out earlier by
        // purchases(buyer) is never changed underneath its reader.
        List<Purchase> list = new ArrayList<>(purchases.getOrDefault(buyer, List.of()));
        list.removeIf(p -> p.claimId().equals(claimId));
        // Buying B again with [A, B, C] on record gives [B, A, C] with a fresh time.
        list.add(0, new Purchase(claimId, System.currentTimeMillis(), price == null ? "" : price));
        while (list.size() > MAX_PURCHASES_PER_PLAYER) list.remove(list.size() - 1);
        purchases.put(buyer, list);
        dirty = true;
    }

    public List<Purchase> purchases(UUID buyer) {
        // Returns an empty immutable list for a buyer with no history.
        return purchases.getOrDefault(buyer, List.of());
    }

    // ==================== Mail ====================

    /** Whether a mailbox accepts mail; null if never set. */
    public Boolean acceptsMail(String mailboxId) {
        // Tri-state: true or false once set, null when the mailbox has no setting, which lets
        // callers apply their own default.
        return mailboxAcceptsMail.get(mailboxId);
    }

    public void setAcceptsMail(String mailboxId, boolean accepts) {
        mailboxAcceptsMail.put(mailboxId, accepts);
        dirty = true;
    }

    public void forgetMailbox(String mailboxId) {
        // Only marks dirty if a setting actually existed.
        if (mailboxAcceptsMail.remove(mailboxId) != null) dirty = true;
    }

    public void addUnread(UUID recipient) {
        // The first mail creates the entry with 1, and each later one adds 1.
        unreadMail.merge(recipient, 1, Integer::sum);
        dirty = true;
    }

    /** @return the recipient's unread count, clearing it back to zero. */
    public int takeUnread(UUID recipient) {
        // Removing the entry, rather than storing 0, keeps it out of the next save. A second call
        // returns 0.
        Integer count = unreadMail.remove(recipient);
        if (count != null) dirty = true;
        return count == null ? 0 : count;
    }

    public Set<String> mailSettingKeys() {
        // A live key set of raw, unescaped mailbox ids.
        return mailboxAcceptsMail.keySet();
    }

    // ==================== Helpers ====================

    private static String encodeKey(String key) {
        // Applied to listing and mailbox ids when they become YAML path segments.
        return key.replace(".", "%2E");
    }

    private static String decodeKey(String key) {
        return key.replace("%2E", ".");
    }

    private static MarketListing.Type parseType(String raw) {
        if (raw == null) return null;
        try {
            // Uses exact enum names, unlike Type.fromSignKind, so "BUY" does not parse here and
            // such an entry is skipped by load().
            return MarketListing.Type.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static EcoKind parseKind(String raw) {
        if (raw == null) return EcoKind.MONEY;
        try {
            return EcoKind.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return EcoKind.MONEY;
        }
    }

    private static UUID parseUuid(String raw) {
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** A remembered purchase: the claim, when it was bought, and the price string. */
    public record Purchase(String claimId, long time, String price) {}
}
