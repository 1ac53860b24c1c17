/*
 * Models one market sign listing, keyed by its sign block's world and coordinates, and holds the
 * claim, owner, price and visibility data that MarketStore saves and loads. The type and
 * coordinates are fixed at construction, and the id is built from them once. All other fields are
 * mutable through fluent getter/setter pairs. Two helpers derive values: which claim to show for a
 * listing, and a sortable numeric price from the raw amount string.
 */
package codes.castled.gpexpansion.market;

import codes.castled.gpexpansion.util.EcoKind;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One rent/sell/mailbox sign listing, identified by the sign's block location.
 */
public final class MarketListing {
    public enum Type {
        RENT,
        SELL,
        MAILBOX;

        /** @return type for a parsed {@code [RENT]}/{@code [SELL]}/{@code [BUY]}/{@code [MAILBOX]} sign, or null. */
        public static Type fromSignKind(String kind) {
            if (kind == null) return null;
            // Matching is case-insensitive and BUY folds into SELL, so a "[buy]" sign yields SELL;
            // MarketStore writes type().name(), so stored files only ever hold RENT, SELL or
            // MAILBOX.
            return switch (kind.toUpperCase(Locale.ROOT)) {
                case "RENT" -> RENT;
                case "SELL", "BUY" -> SELL;
                case "MAILBOX" -> MAILBOX;
                default -> null;
            };
        }
    }

    /** {@code world:x:y:z} — the sign block, which is the listing's stable identity. */
    private final String id;
    private final Type type;
    private final String world;
    private final int x, y, z;

    /** Claim the sign belongs to. */
    private String claimId;
    /** Mailboxes only: the parent claim id. */
    private String parentClaimId;
    private UUID owner;
    private EcoKind ecoKind;
    /** Whether the listing is hidden. */
    private boolean hidden;
    /** Optional owner note. */
    private String note;
    /** Whether teleporting to the listing is allowed. */
    private boolean allowTeleport = true;

    // Price details, kept as the raw strings.
    private String ecoAmount;
    private String perClick;
    private String maxCap;
    private String itemName;
    private long createdAt;

    public MarketListing(Type type, String world, int x, int y, int z) {
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        // The id is computed once from the final coordinate fields, so it can never disagree with
        // world(), x(), y() or z().
        this.id = key(world, x, y, z);
    }

    public static String key(String world, int x, int y, int z) {
        // World "world" at 10, 64, -3 gives "world:10:64:-3"; the same string comes from
        // key(Location) for any point inside that block.
        return world + ":" + x + ":" + y + ":" + z;
    }

    public static String key(Location location) {
        // Returns null when there is no world, and MarketStore.get(null) returns null, so a lookup
        // with such a location finds nothing.
        if (location == null || location.getWorld() == null) return null;
        return key(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public String id() { return id; }
    public Type type() { return type; }
    public String world() { return world; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }

    /** The sign's location, resolved against the live world; null if the world isn't loaded. */
    public Location signLocation() {
        World w = Bukkit.getWorld(world);
        // The stored coordinates are whole block numbers, so this is the block's minimum corner,
        // not its centre.
        return w == null ? null : new Location(w, x, y, z);
    }

    public String claimId() { return claimId; }
    public void claimId(String claimId) { this.claimId = claimId; }
    public String parentClaimId() { return parentClaimId; }
    public void parentClaimId(String parentClaimId) { this.parentClaimId = parentClaimId; }
    public UUID owner() { return owner; }
    public void owner(UUID owner) { this.owner = owner; }
    public EcoKind ecoKind() { return ecoKind; }
    public void ecoKind(EcoKind ecoKind) { this.ecoKind = ecoKind; }
    public String ecoAmount() { return ecoAmount; }
    public void ecoAmount(String ecoAmount) { this.ecoAmount = ecoAmount; }
    public String perClick() { return perClick; }
    public void perClick(String perClick) { this.perClick = perClick; }
    public String maxCap() { return maxCap; }
    public void maxCap(String maxCap) { this.maxCap = maxCap; }
    public String itemName() { return itemName; }
    public void itemName(String itemName) { this.itemName = itemName; }
    public long createdAt() { return createdAt; }
    public void createdAt(long createdAt) { this.createdAt = createdAt; }
    public boolean hidden() { return hidden; }
    public void hidden(boolean hidden) { this.hidden = hidden; }
    public String note() { return note; }
    public void note(String note) { this.note = note; }
    public boolean allowTeleport() { return allowTeleport; }
    public void allowTeleport(boolean allowTeleport) { this.allowTeleport = allowTeleport; }

    /** For mailboxes the parent claim when known; otherwise the listing's own claim. */
    public String displayClaimId() {
        // A mailbox with parent "p1" and claim "c7" shows "p1". A mailbox whose parent was never
        // set falls back to "c7". RENT and SELL always show their own claim.
        return type == Type.MAILBOX && parentClaimId != null ? parentClaimId : claimId;
    }

    /** Numeric price with an optional trailing L stripped; Double.MAX_VALUE if missing or unparseable. */
    public double numericPrice() {
        if (ecoAmount == null) return Double.MAX_VALUE;
        // "250L" and "250l" both become "250" and parse to 250.0; a lone "L" leaves an empty
        // string, which fails to parse.
        String raw = ecoAmount.endsWith("L") || ecoAmount.endsWith("l")
            ? ecoAmount.substring(0, ecoAmount.length() - 1) : ecoAmount;
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            // An unparseable amount such as "abc" gives the same Double.MAX_VALUE as a missing
            // one. Either way it compares above every real price.
            return Double.MAX_VALUE;
        }
    }
}
