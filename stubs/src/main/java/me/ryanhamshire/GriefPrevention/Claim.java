// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.Claim): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A claim of the 3D fork: a box between two inclusive block corners, Y included. A top-level
 * claim has an owner (none for an admin claim); a subdivision has a parent, shares its owner and
 * inherits its trust.
 */
public class Claim {
    /** Permission that makes a player an owner of every admin claim. */
    static final String ADMIN_CLAIMS_PERMISSION = "griefprevention.adminclaims";

    public Long id;
    public UUID ownerID;
    public Claim parent;
    public final List<Claim> children = new CopyOnWriteArrayList<>();
    public boolean inDataStore;

    /** Player ids ("public" for everyone) to their Build/Container/Access level. */
    private final Map<String, ClaimPermission> permissions = new ConcurrentHashMap<>();
    /** Player ids holding manager trust. */
    public final List<String> managers = new CopyOnWriteArrayList<>();

    private Location lesserBoundaryCorner;
    private Location greaterBoundaryCorner;

    Claim(Location lesser, Location greater, UUID ownerID, Claim parent, Long id) {
        this.lesserBoundaryCorner = lesser;
        this.greaterBoundaryCorner = greater;
        this.ownerID = ownerID;
        this.parent = parent;
        this.id = id;
    }

    public Long getID() {
        return id;
    }

    /** The owner; a subdivision answers its parent's owner; null for admin claims. */
    public UUID getOwnerID() {
        return parent != null ? parent.getOwnerID() : ownerID;
    }

    public boolean isAdminClaim() {
        return parent != null ? parent.isAdminClaim() : ownerID == null;
    }

    public String getOwnerName() {
        DataStore store = GriefPrevention.instance == null ? null : GriefPrevention.instance.dataStore;
        if (isAdminClaim()) {
            return text(store, Messages.OwnerNameForAdminClaims);
        }
        OfflinePlayer owner = Bukkit.getOfflinePlayer(getOwnerID());
        String name = owner == null ? null : owner.getName();
        return name != null ? name : text(store, Messages.UnknownPlayerName);
    }

    private static String text(DataStore store, Messages id) {
        return store != null ? store.getMessage(id) : id.defaultText;
    }

    public Location getLesserBoundaryCorner() {
        return lesserBoundaryCorner.clone();
    }

    public Location getGreaterBoundaryCorner() {
        return greaterBoundaryCorner.clone();
    }

    void setCorners(Location lesser, Location greater) {
        this.lesserBoundaryCorner = lesser;
        this.greaterBoundaryCorner = greater;
    }

    World getWorld() {
        return lesserBoundaryCorner.getWorld();
    }

    /** Blocks covered on the ground (X by Z). */
    public int getArea() {
        int width = greaterBoundaryCorner.getBlockX() - lesserBoundaryCorner.getBlockX() + 1;
        int length = greaterBoundaryCorner.getBlockZ() - lesserBoundaryCorner.getBlockZ() + 1;
        return width * length;
    }

    /** Whether this claim has its own Y range, narrower than its world's height. */
    public boolean is3D() {
        World world = getWorld();
        return world != null && (lesserBoundaryCorner.getBlockY() > world.getMinHeight()
                || greaterBoundaryCorner.getBlockY() < world.getMaxHeight() - 1);
    }

    /**
     * Whether the location lies inside this claim. With {@code excludeSubdivisions}, a location
     * inside one of the children does not count.
     */
    public boolean contains(Location location, boolean ignoreHeight, boolean excludeSubdivisions) {
        if (location == null || location.getWorld() == null || getWorld() == null
                || !location.getWorld().getName().equals(getWorld().getName())) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        boolean inside = x >= lesserBoundaryCorner.getBlockX() && x <= greaterBoundaryCorner.getBlockX()
                && z >= lesserBoundaryCorner.getBlockZ() && z <= greaterBoundaryCorner.getBlockZ()
                && (ignoreHeight || (y >= lesserBoundaryCorner.getBlockY() && y <= greaterBoundaryCorner.getBlockY()));
        if (!inside || !excludeSubdivisions) {
            return inside;
        }
        for (Claim child : children) {
            if (child.contains(location, ignoreHeight, false)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the two boxes share at least one block. */
    boolean overlaps(Claim other) {
        return getWorld() != null && other.getWorld() != null
                && getWorld().getName().equals(other.getWorld().getName())
                && lesserBoundaryCorner.getBlockX() <= other.greaterBoundaryCorner.getBlockX()
                && other.lesserBoundaryCorner.getBlockX() <= greaterBoundaryCorner.getBlockX()
                && lesserBoundaryCorner.getBlockZ() <= other.greaterBoundaryCorner.getBlockZ()
                && other.lesserBoundaryCorner.getBlockZ() <= greaterBoundaryCorner.getBlockZ()
                && lesserBoundaryCorner.getBlockY() <= other.greaterBoundaryCorner.getBlockY()
                && other.lesserBoundaryCorner.getBlockY() <= greaterBoundaryCorner.getBlockY();
    }

    /** Whether {@code inner} lies fully inside this claim's box. */
    boolean encloses(Claim inner) {
        return lesserBoundaryCorner.getBlockX() <= inner.lesserBoundaryCorner.getBlockX()
                && lesserBoundaryCorner.getBlockY() <= inner.lesserBoundaryCorner.getBlockY()
                && lesserBoundaryCorner.getBlockZ() <= inner.lesserBoundaryCorner.getBlockZ()
                && greaterBoundaryCorner.getBlockX() >= inner.greaterBoundaryCorner.getBlockX()
                && greaterBoundaryCorner.getBlockY() >= inner.greaterBoundaryCorner.getBlockY()
                && greaterBoundaryCorner.getBlockZ() >= inner.greaterBoundaryCorner.getBlockZ();
    }

    // ---- trust ----

    /**
     * Grants a level to a player id (a UUID string, or "public"). Manage adds manager trust;
     * Edit cannot be granted.
     */
    public void setPermission(String playerID, ClaimPermission permission) {
        // Edit is silently ignored here, while GriefPrevention throws IllegalArgumentException
        // when asked to grant Edit.
        if (playerID == null || permission == null || permission == ClaimPermission.Edit) {
            return;
        }
        String key = playerID.toLowerCase();
        if (permission == ClaimPermission.Manage) {
            if (!managers.contains(key)) {
                managers.add(key);
            }
        } else {
            permissions.put(key, permission);
        }
    }

    /** Removes every level (manager trust included) a player id holds here. */
    public void dropPermission(String playerID) {
        if (playerID == null) {
            return;
        }
        String key = playerID.toLowerCase();
        permissions.remove(key);
        managers.remove(key);
    }

    /** The Build/Container/Access level held by a player id here, or null. */
    public ClaimPermission getPermission(String playerID) {
        return playerID == null ? null : permissions.get(playerID.toLowerCase());
    }

    /** Fills the lists with the ids holding each level on this claim (not inherited). */
    public void getPermissions(List<String> builders, List<String> containers, List<String> accessors,
            List<String> managers) {
        permissions.forEach((id, level) -> {
            switch (level) {
                case Build -> builders.add(id);
                case Container -> containers.add(id);
                case Access -> accessors.add(id);
                default -> { }
            }
        });
        managers.addAll(this.managers);
    }

    /**
     * Checks a player's permission. Fires {@link ClaimPermissionCheckEvent} so listeners may
     * change the answer, then returns the event's denial reason: null means allowed.
     */
    public Supplier<String> checkPermission(Player player, ClaimPermission permission, Event event) {
        return check(player, player == null ? null : player.getUniqueId(), permission, event);
    }

    public Supplier<String> checkPermission(UUID uuid, ClaimPermission permission, Event event) {
        return check(null, uuid, permission, event);
    }

    private Supplier<String> check(Player player, UUID uuid, ClaimPermission permission, Event trigger) {
        Supplier<String> denial = hasGrant(player, uuid, permission) ? null : denialFor(permission);
        ClaimPermissionCheckEvent check = player != null
                ? new ClaimPermissionCheckEvent(player, this, permission, trigger)
                : new ClaimPermissionCheckEvent(uuid, this, permission, trigger);
        check.setDenialReason(denial);
        Bukkit.getPluginManager().callEvent(check);
        return check.getDenialReason();
    }

    private boolean hasGrant(Player player, UUID uuid, ClaimPermission permission) {
        if (uuid != null && uuid.equals(getOwnerID())) {
            return true;
        }
        if (isAdminClaim() && player != null && player.hasPermission(ADMIN_CLAIMS_PERMISSION)) {
            return true;
        }
        if (permission == ClaimPermission.Edit) {
            return false;
        }
        String key = uuid == null ? null : uuid.toString();
        if (permission == ClaimPermission.Manage) {
            if (key != null && managers.contains(key)) {
                return true;
            }
        } else {
            ClaimPermission own = key == null ? null : permissions.get(key);
            ClaimPermission everyone = permissions.get("public");
            if (permission.isGrantedBy(own) || permission.isGrantedBy(everyone)) {
                return true;
            }
        }
        // Here trust always falls through to the parent, whereas GriefPrevention skips the parent
        // for a subdivision restricted with /restrictsubclaim.
        return parent != null && parent.hasGrant(player, uuid, permission);
    }

    private Supplier<String> denialFor(ClaimPermission permission) {
        return () -> {
            String owner = getOwnerName();
            // These are fixed English texts, while GriefPrevention takes its denial messages from
            // its configurable message file.
            return switch (permission) {
                case Edit -> "Only " + owner + " can change this claim.";
                case Manage -> "You need " + owner + "'s manager trust to do that here.";
                case Build -> "You need " + owner + "'s permission to build here.";
                case Container -> "You need " + owner + "'s permission to use containers here.";
                case Access -> "You need " + owner + "'s permission to use that here.";
            };
        };
    }
}
