// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.DataStore): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.ryanhamshire.GriefPrevention.events.ClaimDeletedEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps the claims in memory and in {@code claims.yml} in the plug-in's data folder
 * (written on every change). Ids are increasing longs shared by claims and subdivisions.
 */
public class DataStore {
    private final GriefPrevention plugin;
    private final File file;
    private final List<Claim> topLevel = new CopyOnWriteArrayList<>();
    private final Map<Long, Claim> byId = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    private long nextId = 1;

    DataStore(GriefPrevention plugin) {
        this.plugin = plugin;
        // All claims and player data share this one file here. GriefPrevention's flat-file store
        // keeps a separate file for each claim and each player.
        this.file = new File(plugin.getDataFolder(), "claims.yml");
    }

    // ---- look-ups ----

    /**
     * The innermost claim at a location (a subdivision when the location is in one), or null.
     * {@code cachedClaim} is tried first.
     */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        if (location == null) {
            return null;
        }
        Claim top = null;
        if (cachedClaim != null && cachedClaim.inDataStore) {
            Claim cachedTop = cachedClaim;
            while (cachedTop.parent != null) {
                cachedTop = cachedTop.parent;
            }
            if (cachedTop.contains(location, ignoreHeight, false)) {
                top = cachedTop;
            }
        }
        if (top == null) {
            for (Claim claim : topLevel) {
                if (claim.contains(location, ignoreHeight, false)) {
                    top = claim;
                    break;
                }
            }
        }
        return top == null ? null : innermost(top, location, ignoreHeight);
    }

    private static Claim innermost(Claim claim, Location location, boolean ignoreHeight) {
        for (Claim child : claim.children) {
            if (child.contains(location, ignoreHeight, false)) {
                return innermost(child, location, ignoreHeight);
            }
        }
        return claim;
    }

    /** A claim or subdivision by id, or null. */
    public Claim getClaim(long id) {
        return byId.get(id);
    }

    /** The top-level claims. */
    public Collection<Claim> getClaims() {
        return Collections.unmodifiableList(new ArrayList<>(topLevel));
    }

    List<Claim> getClaimsOwnedBy(UUID owner) {
        List<Claim> owned = new ArrayList<>();
        for (Claim claim : topLevel) {
            if (owner != null && owner.equals(claim.ownerID)) {
                owned.add(claim);
            }
        }
        return owned;
    }

    public PlayerData getPlayerData(UUID playerID) {
        return players.computeIfAbsent(playerID, id -> new PlayerData(this, id));
    }

    /** A player-facing text; {0}, {1}... are replaced by the arguments. */
    public String getMessage(Messages messageID, String... args) {
        String text = messageID.defaultText;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }

    // ---- changes ----

    /**
     * Creates a claim between two corners (inclusive, any order). A subdivision must lie inside
     * its parent and not overlap its siblings; a top-level claim must not overlap another. On
     * failure the result names the claim in the way (null when the subdivision is outside its
     * parent). {@code ownerID} null (top level) makes an admin claim; {@code id} null picks the next id.
     */
    public synchronized CreateClaimResult createClaim(World world, int x1, int x2, int y1, int y2, int z1, int z2,
            UUID ownerID, Claim parent, Long id, Player creatingPlayer) {
        Location lesser = new Location(world, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
        Location greater = new Location(world, Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        Claim claim = new Claim(lesser, greater, parent == null ? ownerID : null, parent,
                id != null ? id : nextId);
        if (parent != null && !parent.encloses(claim)) {
            return new CreateClaimResult(false, null);
        }
        for (Claim other : parent != null ? parent.children : topLevel) {
            if (other.overlaps(claim)) {
                return new CreateClaimResult(false, other);
            }
        }
        add(claim);
        save();
        return new CreateClaimResult(true, claim);
    }

    private void add(Claim claim) {
        nextId = Math.max(nextId, claim.id + 1);
        claim.inDataStore = true;
        byId.put(claim.id, claim);
        if (claim.parent != null) {
            claim.parent.children.add(claim);
        } else {
            topLevel.add(claim);
        }
    }

    /** Removes a claim and its subdivisions, firing {@link ClaimDeletedEvent} for each. */
    public void deleteClaim(Claim claim) {
        if (claim == null || !claim.inDataStore) {
            return;
        }
        List<Claim> removed = new ArrayList<>();
        synchronized (this) {
            remove(claim, removed);
            save();
        }
        for (Claim gone : removed) {
            Bukkit.getPluginManager().callEvent(new ClaimDeletedEvent(gone));
        }
    }

    private void remove(Claim claim, List<Claim> removed) {
        for (Claim child : claim.children) {
            remove(child, removed);
        }
        claim.inDataStore = false;
        byId.remove(claim.id);
        if (claim.parent != null) {
            claim.parent.children.remove(claim);
        } else {
            topLevel.remove(claim);
        }
        removed.add(claim);
    }

    /** Gives a top-level claim a new owner (null makes it an admin claim). */
    public synchronized void changeClaimOwner(Claim claim, UUID newOwnerID) {
        if (claim.parent != null) {
            throw new IllegalArgumentException("A subdivision has no owner of its own");
        }
        claim.ownerID = newOwnerID;
        save();
    }

    /** Writes the claim (the whole store) to disk. */
    public void saveClaim(Claim claim) {
        // The claim argument is ignored and the whole store is rewritten, whereas GriefPrevention
        // writes only that claim.
        save();
    }

    /** Writes the player's data (the whole store) to disk. */
    public void savePlayerData(UUID playerID, PlayerData playerData) {
        // Both arguments are ignored and the whole store is rewritten, whereas GriefPrevention
        // writes only that player's data.
        save();
    }

    // ---- file ----

    synchronized void load() {
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        nextId = Math.max(1L, yaml.getLong("next-id", 1L));
        ConfigurationSection claims = yaml.getConfigurationSection("claims");
        if (claims != null) {
            // Parents have smaller ids than their subdivisions, so ascending order links them.
            List<Long> ids = new ArrayList<>();
            for (String key : claims.getKeys(false)) {
                ids.add(Long.parseLong(key));
            }
            Collections.sort(ids);
            for (long id : ids) {
                ConfigurationSection s = claims.getConfigurationSection(String.valueOf(id));
                World world = Bukkit.getWorld(s.getString("world", ""));
                Claim parent = s.contains("parent") ? byId.get(s.getLong("parent")) : null;
                if (world == null || (s.contains("parent") && parent == null)) {
                    plugin.getLogger().warning("Skipping claim " + id + ": unknown world or parent");
                    continue;
                }
                String owner = s.getString("owner");
                Claim claim = new Claim(
                        new Location(world, s.getInt("x1"), s.getInt("y1"), s.getInt("z1")),
                        new Location(world, s.getInt("x2"), s.getInt("y2"), s.getInt("z2")),
                        owner == null ? null : UUID.fromString(owner), parent, id);
                ConfigurationSection perms = s.getConfigurationSection("permissions");
                if (perms != null) {
                    for (String who : perms.getKeys(false)) {
                        claim.setPermission(who, ClaimPermission.valueOf(perms.getString(who)));
                    }
                }
                for (String manager : s.getStringList("managers")) {
                    claim.setPermission(manager, ClaimPermission.Manage);
                }
                add(claim);
            }
        }
        ConfigurationSection playerSection = yaml.getConfigurationSection("players");
        if (playerSection != null) {
            for (String key : playerSection.getKeys(false)) {
                PlayerData data = getPlayerData(UUID.fromString(key));
                data.setAccruedClaimBlocks(playerSection.getInt(key + ".accrued", PlayerData.INITIAL_BLOCKS));
                data.setBonusClaimBlocks(playerSection.getInt(key + ".bonus", 0));
            }
        }
    }

    synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("next-id", nextId);
        List<Claim> all = new ArrayList<>(byId.values());
        all.sort((a, b) -> Long.compare(a.id, b.id));
        for (Claim claim : all) {
            String base = "claims." + claim.id + ".";
            Location lesser = claim.getLesserBoundaryCorner();
            Location greater = claim.getGreaterBoundaryCorner();
            yaml.set(base + "world", lesser.getWorld().getName());
            yaml.set(base + "x1", lesser.getBlockX());
            yaml.set(base + "y1", lesser.getBlockY());
            yaml.set(base + "z1", lesser.getBlockZ());
            yaml.set(base + "x2", greater.getBlockX());
            yaml.set(base + "y2", greater.getBlockY());
            yaml.set(base + "z2", greater.getBlockZ());
            if (claim.parent != null) {
                yaml.set(base + "parent", claim.parent.id);
            } else if (claim.ownerID != null) {
                yaml.set(base + "owner", claim.ownerID.toString());
            }
            List<String> builders = new ArrayList<>();
            List<String> containers = new ArrayList<>();
            List<String> accessors = new ArrayList<>();
            List<String> managers = new ArrayList<>();
            claim.getPermissions(builders, containers, accessors, managers);
            builders.forEach(who -> yaml.set(base + "permissions." + who, ClaimPermission.Build.name()));
            containers.forEach(who -> yaml.set(base + "permissions." + who, ClaimPermission.Container.name()));
            accessors.forEach(who -> yaml.set(base + "permissions." + who, ClaimPermission.Access.name()));
            if (!managers.isEmpty()) {
                yaml.set(base + "managers", managers);
            }
        }
        players.forEach((id, data) -> {
            yaml.set("players." + id + ".accrued", data.getAccruedClaimBlocks());
            yaml.set("players." + id + ".bonus", data.getBonusClaimBlocks());
        });
        try {
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save claims.yml: " + e.getMessage());
        }
    }
}
