/*
 * Every method first reaches GriefPrevention's data store through store(), which gives null when
 * the plug-in is not loaded or its classes are missing, and casts the given Object with asClaim.
 * If either is null, the method answers with an empty Optional, an empty list, false, null or 0.
 * Lookups find claims by id or by location. The trust methods read and write each claim's
 * permission lists, which are keyed by UUID string. The change methods transfer owners, save or
 * delete claims and adjust bonus claim blocks. Settings and message texts are read by name,
 * through reflection or an enum lookup, so a different GriefPrevention version gives null or a
 * fallback instead of an error.
 */
package codes.castled.gpexpansion.gp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.DataStore;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.Messages;
import me.ryanhamshire.GriefPrevention.PlayerData;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The plug-in's only door to GriefPrevention. Claims travel as {@code Object} so callers need
 * no GriefPrevention types; anything that is not a claim, and any call while GriefPrevention is
 * not running, gives an empty answer instead of an error.
 */
public class GPBridge {

    /** Trust levels a player can hold in a claim. */
    public enum TrustLevel { ACCESS, CONTAINERS, BUILD, MANAGE }

    /** A claim's two inclusive block corners: (x1, y1, z1) lowest, (x2, y2, z2) highest. */
    public static final class ClaimCorners {
        /**
         * Block coordinates taken from GriefPrevention's lesser and greater boundary corners.
         */
        public final int x1, y1, z1, x2, y2, z2;

        public ClaimCorners(int x1, int y1, int z1, int x2, int y2, int z2) {
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
        }
    }

    /** A player's claim blocks. */
    public static final class Stats {
        /**
         * remaining is the value that claim-block prices are checked against in
         * ConfirmationService.pay.
         */
        public final int accrued, bonus, remaining;

        public Stats(int accrued, int bonus, int remaining) {
            this.accrued = accrued;
            this.bonus = bonus;
            this.remaining = remaining;
        }
    }

    /** Permission that lifts GriefPrevention's per-player claim count limit. */
    private static final String OVERRIDE_CLAIM_LIMIT = "griefprevention.overrideclaimcountlimit";

    /**
     * Static and volatile, so one setting is seen by every GPBridge instance and every thread.
     */
    private static volatile boolean debug;

    /** Whether skipped claims and similar details are logged (set by the plug-in from its config). */
    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    // ---- availability ----

    /** Whether GriefPrevention is loaded and enabled. */
    public boolean isAvailable() {
        return store() != null;
    }

    /**
     * Whether the running GriefPrevention is the 3D fork (claims with their own Y range), which
     * the claim transfer relies on.
     */
    public boolean isGP3D() {
        // Availability is checked first so the reflection below runs only while GriefPrevention is
        // loaded.
        if (!isAvailable()) {
            return false;
        }
        try {
            // Only the presence of the is3D method is tested; the method is never called.
            Claim.class.getMethod("is3D");
            return true;
        } catch (NoSuchMethodException | LinkageError e) {
            return false;
        }
    }

    private static DataStore store() {
        try {
            // Reading GriefPrevention.instance throws a LinkageError when its classes are absent,
            // and the catch below treats that as not installed.
            GriefPrevention gp = GriefPrevention.instance;
            return gp == null ? null : gp.dataStore;
        } catch (LinkageError notInstalled) {
            return null;
        }
    }

    private static Claim asClaim(Object claim) {
        // Anything that is not a GriefPrevention Claim, including null, becomes null.
        return claim instanceof Claim c ? c : null;
    }

    // ---- finding claims ----

    public Optional<Object> findClaimById(String id) {
        DataStore store = store();
        if (store == null || id == null) {
            return Optional.empty();
        }
        try {
            // Ids are trimmed and parsed as a long, so " 42 " finds claim 42, while "v:3" or "abc"
            // gives empty.
            return Optional.ofNullable(store.getClaim(Long.parseLong(id.trim())));
        } catch (NumberFormatException notAnId) {
            return Optional.empty();
        }
    }

    /** The innermost claim (subdivision first) at a location. */
    public Optional<Object> getClaimAt(Location location) {
        DataStore store = store();
        if (store == null || location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        // false means height is not ignored in the lookup, and null offers no cached claim as a
        // hint.
        return Optional.ofNullable(store.getClaimAt(location, false, null));
    }

    /** As {@link #getClaimAt(Location)}, using and updating the player's last-claim cache. */
    public Optional<Object> getClaimAt(Location location, Player player) {
        DataStore store = store();
        // Without a player, a store or a world, this falls back to the plain lookup, which again
        // answers empty for whatever is missing.
        if (player == null || store == null || location == null || location.getWorld() == null) {
            return getClaimAt(location);
        }
        PlayerData data = store.getPlayerData(player.getUniqueId());
        // The player's last claim is passed to GriefPrevention as a cache hint.
        Claim found = store.getClaimAt(location, false, data.lastClaim);
        if (found != null) {
            // The cache is updated only when a claim is found, so stepping out of all claims keeps
            // the previous hint.
            data.lastClaim = found;
        }
        return Optional.ofNullable(found);
    }

    /** Top-level claims owned by the player. */
    public List<Object> getClaimsFor(Player player) {
        // Always returns a new list, so callers may change it.
        return player == null ? new ArrayList<>() : getClaimsFor(player.getUniqueId());
    }

    /** Top-level claims owned by the player with this id. */
    public List<Object> getClaimsFor(UUID playerId) {
        DataStore store = store();
        if (store == null || playerId == null) {
            return new ArrayList<>();
        }
        // The list is copied, so changes to the result do not touch GriefPrevention's own list.
        return new ArrayList<>(store.getPlayerData(playerId).getClaims());
    }

    /** Every claim, each top-level claim followed by its subdivisions. */
    public Collection<Object> getAllClaimsIncludingChildren() {
        List<Object> all = new ArrayList<>();
        DataStore store = store();
        if (store != null) {
            for (Claim top : store.getClaims()) {
                // The order is depth-first: a claim, then each of its children with their own
                // children, before the next top-level claim.
                addWithChildren(top, all);
            }
        }
        return all;
    }

    private static void addWithChildren(Claim claim, List<Object> into) {
        into.add(claim);
        for (Claim child : claim.children) {
            addWithChildren(child, into);
        }
    }

    // ---- claim facts ----

    public Optional<String> getClaimId(Object claim) {
        Claim c = asClaim(claim);
        // A claim without an id gives empty rather than the text "null".
        return c == null || c.getID() == null ? Optional.empty() : Optional.of(String.valueOf(c.getID()));
    }

    /** The owner (a subdivision's is its parent's); null for admin claims. */
    public UUID getClaimOwner(Object claim) {
        Claim c = asClaim(claim);
        return c == null ? null : c.getOwnerID();
    }

    public String getClaimOwnerName(Object claim) {
        Claim c = asClaim(claim);
        // Anything that is not a claim gives GriefPrevention's unknown-player text, or "someone"
        // when that text is unavailable.
        return c == null ? getGPMessageOr("UnknownPlayerName", "someone") : c.getOwnerName();
    }

    public boolean isOwner(Object claim, UUID playerId) {
        // Admin claims have a null owner, so they never match any player.
        return playerId != null && playerId.equals(getClaimOwner(claim));
    }

    public boolean isAdminClaim(Object claim) {
        Claim c = asClaim(claim);
        return c != null && c.isAdminClaim();
    }

    public boolean isSubdivision(Object claim) {
        Claim c = asClaim(claim);
        // Only subdivisions have a parent.
        return c != null && c.parent != null;
    }

    public Optional<Object> getParentClaim(Object claim) {
        Claim c = asClaim(claim);
        return c == null ? Optional.empty() : Optional.ofNullable(c.parent);
    }

    public List<Object> getSubclaims(Object claim) {
        Claim c = asClaim(claim);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.children);
    }

    public Optional<String> getClaimWorld(Object claim) {
        Claim c = asClaim(claim);
        Location corner = c == null ? null : c.getLesserBoundaryCorner();
        // The world name comes from the lesser corner, and a corner without a world gives empty.
        return corner == null || corner.getWorld() == null ? Optional.empty() : Optional.of(corner.getWorld().getName());
    }

    public Optional<ClaimCorners> getClaimCorners(Object claim) {
        Claim c = asClaim(claim);
        if (c == null) {
            return Optional.empty();
        }
        Location low = c.getLesserBoundaryCorner();
        Location high = c.getGreaterBoundaryCorner();
        // The lesser corner's coordinates go into x1, y1 and z1, and the greater corner's into x2,
        // y2 and z2.
        return Optional.of(new ClaimCorners(low.getBlockX(), low.getBlockY(), low.getBlockZ(),
                high.getBlockX(), high.getBlockY(), high.getBlockZ()));
    }

    public int getClaimMinY(Object claim) {
        return getClaimCorners(claim).map(corners -> corners.y1).orElse(0);
    }

    public int getClaimMaxY(Object claim) {
        return getClaimCorners(claim).map(corners -> corners.y2).orElse(0);
    }

    /**
     * The claim's ground outline as {xs, zs}, corners in order around the rectangle, on block
     * edges (the far edge is one past the last block). Null for anything that is not a claim.
     */
    public double[][] getClaimOutline(Object claim) {
        ClaimCorners c = getClaimCorners(claim).orElse(null);
        if (c == null) {
            return null;
        }
        // The far edges get +1 because the corners are inclusive, so x1 of 0 and x2 of 9 give 0 to
        // 10, ten blocks wide. The four corners run (minX,minZ), (maxX,minZ), (maxX,maxZ),
        // (minX,maxZ).
        double minX = c.x1, maxX = c.x2 + 1, minZ = c.z1, maxZ = c.z2 + 1;
        return new double[][] {
                {minX, maxX, maxX, minX},
                {minZ, minZ, maxZ, maxZ}
        };
    }

    /** The claim's ground area in blocks, 0 when it cannot be read. */
    public int getClaimAreaSafe(Object claim) {
        Claim c = asClaim(claim);
        try {
            // Any runtime error from getArea is answered as 0.
            return c == null ? 0 : c.getArea();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- trust ----

    /**
     * The levels granted to the player by name on this claim or, for a subdivision, on its
     * parents ("public" trust is not counted).
     */
    public Set<TrustLevel> getTrustLevels(Object claim, UUID playerId) {
        EnumSet<TrustLevel> levels = EnumSet.noneOf(TrustLevel.class);
        // Walks from the claim up through its parents and adds each level's explicit grants; a
        // null player stops the loop at once and gives an empty set.
        for (Claim c = asClaim(claim); c != null && playerId != null; c = c.parent) {
            EnumSet<TrustLevel> here = getTrustedPlayers(c).get(playerId);
            if (here != null) {
                levels.addAll(here);
            }
        }
        return levels;
    }

    /** Every player with explicit trust on this claim and the levels they hold. */
    public Map<UUID, EnumSet<TrustLevel>> getTrustedPlayers(Object claim) {
        Map<UUID, EnumSet<TrustLevel>> result = new LinkedHashMap<>();
        Claim c = asClaim(claim);
        if (c == null) {
            return result;
        }
        ArrayList<String> builders = new ArrayList<>();
        ArrayList<String> containers = new ArrayList<>();
        ArrayList<String> accessors = new ArrayList<>();
        ArrayList<String> managers = new ArrayList<>();
        // getPermissions fills the four lists with the ids trusted at each level.
        c.getPermissions(builders, containers, accessors, managers);
        // Managers are collected first, so in this LinkedHashMap players who hold manage trust
        // come first when iterating.
        collect(result, managers, TrustLevel.MANAGE);
        collect(result, builders, TrustLevel.BUILD);
        collect(result, containers, TrustLevel.CONTAINERS);
        collect(result, accessors, TrustLevel.ACCESS);
        return result;
    }

    private static void collect(Map<UUID, EnumSet<TrustLevel>> into, List<String> ids, TrustLevel level) {
        for (String id : ids) {
            // Entries that are not UUIDs, such as "public", are skipped.
            UUID uuid = parseUuid(id);
            if (uuid != null) {
                into.computeIfAbsent(uuid, k -> EnumSet.noneOf(TrustLevel.class)).add(level);
            }
        }
    }

    /**
     * Grants build trust to the named player (a name or a UUID string). The acting player is not
     * checked: the plug-in grants trust on the owner's behalf (rentals, sales).
     */
    public boolean trust(Player executor, String targetName, Object claim) {
        return grant(targetName, claim, ClaimPermission.Build);
    }

    /** Grants container trust to the named player. */
    public boolean grantInventoryTrust(Player executor, String targetName, Object claim) {
        return grant(targetName, claim, containerPermission());
    }

    /** Grants access trust to the named player. */
    public boolean grantAccessTrust(Player executor, String targetName, Object claim) {
        return grant(targetName, claim, ClaimPermission.Access);
    }

    /** Grants manager trust to the named player. */
    public boolean grantManagerTrust(Player executor, String targetName, Object claim) {
        return grant(targetName, claim, ClaimPermission.Manage);
    }

    /** Grants container trust to everyone. */
    public boolean containerTrustPublic(Object claim) {
        Claim c = asClaim(claim);
        if (c == null) {
            return false;
        }
        // Public trust is stored under the key "public", in the same way as a player id.
        c.setPermission("public", containerPermission());
        return true;
    }

    /** Removes all trust the named player (name, UUID string or "public") holds on this claim. */
    public boolean untrust(String nameOrUuid, Object claim) {
        Claim c = asClaim(claim);
        String id = playerKey(nameOrUuid);
        if (c == null || id == null) {
            return false;
        }
        // Trust counts as held when there is a permission entry or the id is in the managers list;
        // this is checked before the drop.
        boolean had = c.getPermission(id) != null || c.managers.contains(id);
        c.dropPermission(id);
        return had;
    }

    private boolean grant(String targetName, Object claim, ClaimPermission permission) {
        Claim c = asClaim(claim);
        String id = playerKey(targetName);
        if (c == null || id == null) {
            return false;
        }
        // The permission is set under the resolved UUID string or under "public".
        c.setPermission(id, permission);
        return true;
    }

    /** GriefPrevention's container permission, named "Container" or, in older versions, "Inventory". */
    private static ClaimPermission containerPermission() {
        try {
            // The constant is looked up by name, so the code runs with either naming.
            return ClaimPermission.valueOf("Container");
        } catch (IllegalArgumentException older) {
            return ClaimPermission.valueOf("Inventory");
        }
    }

    /** The id GriefPrevention keys trust by: a UUID string, or "public". */
    private static String playerKey(String nameOrUuid) {
        // A null or blank name gives null, so grant and untrust answer false.
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return null;
        }
        String trimmed = nameOrUuid.trim();
        // "public" in any letter case maps to the shared public key.
        if (trimmed.equalsIgnoreCase("public")) {
            return "public";
        }
        UUID uuid = parseUuid(trimmed);
        if (uuid == null) {
            // A name is first matched exactly against online players, then looked up through
            // Bukkit's offline lookup.
            Player online = Bukkit.getPlayerExact(trimmed);
            OfflinePlayer known = online != null ? online : Bukkit.getOfflinePlayer(trimmed);
            uuid = known == null ? null : known.getUniqueId();
        }
        return uuid == null ? null : uuid.toString();
    }

    private static UUID parseUuid(String text) {
        try {
            // Tells UUID strings apart from names; anything that is not a UUID gives null.
            return UUID.fromString(text);
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    // ---- changes ----

    /** Gives a top-level claim to a new owner; false when GriefPrevention refuses. */
    public boolean transferClaimOwner(Object claim, UUID newOwner) {
        DataStore store = store();
        Claim c = asClaim(claim);
        if (store == null || c == null || newOwner == null) {
            return false;
        }
        try {
            // Any runtime exception from the owner change is answered as false.
            store.changeClaimOwner(c, newOwner);
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }

    public void saveClaim(Object claim) {
        DataStore store = store();
        Claim c = asClaim(claim);
        if (store != null && c != null) {
            // Writes through GriefPrevention only when both the store and the claim exist;
            // otherwise it does nothing.
            store.saveClaim(c);
        }
    }

    public void deleteClaim(Object claim) {
        DataStore store = store();
        Claim c = asClaim(claim);
        if (store != null && c != null) {
            store.deleteClaim(c);
        }
    }

    // ---- players and settings ----

    public Optional<Stats> getPlayerClaimStats(UUID playerId) {
        DataStore store = store();
        if (store == null || playerId == null) {
            return Optional.empty();
        }
        PlayerData data = store.getPlayerData(playerId);
        // Accrued, bonus and remaining blocks are read straight from the player data.
        return Optional.of(new Stats(data.getAccruedClaimBlocks(), data.getBonusClaimBlocks(),
                data.getRemainingClaimBlocks()));
    }

    /** Adds bonus claim blocks to the player (a negative amount takes them) and saves them. */
    public void addBonusClaimBlocks(UUID playerId, int amount) {
        DataStore store = store();
        if (store != null && playerId != null) {
            PlayerData data = store.getPlayerData(playerId);
            // A bonus of 100 with an amount of -30 leaves 70, and the data is saved right after.
            data.setBonusClaimBlocks(data.getBonusClaimBlocks() + amount);
            store.savePlayerData(playerId, data);
        }
    }

    /**
     * Whether the player already owns as many top-level claims as GriefPrevention allows; null
     * when that cannot be told.
     */
    public Boolean isAtClaimCountLimit(Player player) {
        DataStore store = store();
        // The limit is read by reflection from GriefPrevention's config field of this name.
        Integer limit = getGpConfigInt("config_claims_maxClaimsPerPlayer");
        if (store == null || player == null || limit == null) {
            return null;
        }
        // A limit of zero or less counts as no limit, and the override permission also lifts it.
        if (limit <= 0 || player.hasPermission(OVERRIDE_CLAIM_LIMIT)) {
            return false;
        }
        // With a limit of 3, owning 3 claims gives true.
        return store.getPlayerData(player.getUniqueId()).getClaims().size() >= limit;
    }

    /** A boolean GriefPrevention setting by field name, or null when unknown. */
    public Boolean getGpConfigBoolean(String fieldName) {
        Object value = gpConfigValue(fieldName);
        return value instanceof Boolean b ? b : null;
    }

    /** A numeric GriefPrevention setting by field name, or null when unknown. */
    public Double getGpConfigDouble(String fieldName) {
        Object value = gpConfigValue(fieldName);
        return value instanceof Number n ? n.doubleValue() : null;
    }

    /** A whole-number GriefPrevention setting by field name, or null when unknown. */
    public Integer getGpConfigInt(String fieldName) {
        Object value = gpConfigValue(fieldName);
        // intValue truncates, so a decimal setting of 2.9 reads as 2.
        return value instanceof Number n ? n.intValue() : null;
    }

    private static Object gpConfigValue(String fieldName) {
        if (fieldName == null || store() == null) {
            return null;
        }
        try {
            GriefPrevention gp = GriefPrevention.instance;
            // getField finds only public fields, so a missing or non-public name ends in the catch
            // and gives null.
            Field field = gp.getClass().getField(fieldName);
            return field.get(gp);
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            return null;
        }
    }

    /** GriefPrevention's text for a message id (a {@code Messages} name), or the fallback. */
    public String getGPMessageOr(String gpMessageId, String fallback) {
        DataStore store = store();
        if (store == null || gpMessageId == null) {
            return fallback;
        }
        try {
            // An unknown message name makes valueOf throw, which gives the fallback.
            String text = store.getMessage(Messages.valueOf(gpMessageId));
            // A blank text also gives the fallback.
            return text == null || text.isBlank() ? fallback : text;
        } catch (RuntimeException unknown) {
            return fallback;
        }
    }
}
