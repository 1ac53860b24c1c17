/*
 * Keeps one mutable ClaimData record per id in a concurrent map and offers typed getters and
 * setters over its fields. Setters go through get, which creates the record on first use. Getters,
 * clears and the mailbox check go through find, which never adds an entry, so reading an unknown
 * id leaves the map unchanged. Nothing touches disk until load or save: load replaces the map with
 * what claimdata.yml holds, and save rewrites the whole file from the map, leaving out records
 * with no data. Locations are stored as a world name plus coordinates and are matched back to
 * loaded worlds when read.
 */
package codes.castled.gpexpansion.storage;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plug-in's own data per claim id (a GriefPrevention claim id, or a {@code v:} id of a
 * virtual mailbox): custom name, description, icon, public listing, waypoint colour, spawn, rental,
 * pending rent, eviction, mailbox and bans. Kept in {@code claimdata.yml} in the data folder:
 * read by {@link #load()}, written by {@link #save()}.
 */
public class ClaimDataStore {

    /** An active rental: who rents, until when (epoch ms), and the rent sign. */
    public static final class RentalData {
        /**
         * Null after load when the stored text is missing or not a valid UUID.
         */
        public UUID renter;
        /**
         * Read with getLong, so a missing expiry loads as 0.
         */
        public long expiry;
        /**
         * May be null. Save then writes no sign section, and load gives null when the stored world
         * is not loaded.
         */
        public Location signLocation;

        public RentalData(UUID renter, long expiry, Location signLocation) {
            this.renter = renter;
            this.expiry = expiry;
            this.signLocation = signLocation;
        }
    }

    /** A rent started but not yet settled: who asked and when (epoch ms). */
    public static final class PendingRentData {
        /**
         * Null when the stored renter text could not be parsed as a UUID.
         */
        public UUID renter;
        public long createdAt;

        public PendingRentData(UUID renter, long createdAt) {
            this.renter = renter;
            this.createdAt = createdAt;
        }
    }

    /** An eviction notice that takes effect at {@code effectiveAt} (epoch ms). */
    public static final class EvictionData {
        public long effectiveAt;

        public EvictionData(long effectiveAt) {
            this.effectiveAt = effectiveAt;
        }
    }

    /** Who is banned from a claim: everyone ({@code publicBanned}) or the listed players. */
    public static final class Bans {
        public boolean publicBanned;
        /**
         * A concurrent key set, so it can change while save is iterating it without throwing.
         */
        public final Set<UUID> bannedPlayers = ConcurrentHashMap.newKeySet();
    }

    /** Everything stored for one id. Changes are kept once {@link #save()} runs. */
    public static final class ClaimData {
        public String customName;
        public String description;
        /** The material name of the claim's icon in menus. */
        public String icon;
        public boolean publicListed;
        public String waypointColor;
        public Location spawn;
        public RentalData rental;
        public PendingRentData pendingRent;
        public EvictionData eviction;
        public UUID mailboxOwner;
        public Location mailboxSignLocation;
        public Location mailboxContainerLocation;
        /**
         * Final, so bans are edited in place and every record always has a Bans object, even when
         * nobody is banned.
         */
        public final Bans bans = new Bans();

        /**
         * A mailbox is marked by an owner or a container. A sign location alone does not count,
         * which is why isEmpty checks the sign on its own.
         */
        boolean isMailbox() {
            return mailboxOwner != null || mailboxContainerLocation != null;
        }

        /**
         * True only when every field is unset. Save skips such records, so a record made by get
         * and never filled is not written.
         */
        boolean isEmpty() {
            return customName == null && description == null && icon == null && !publicListed && waypointColor == null
                    && spawn == null && rental == null && pendingRent == null && eviction == null
                    && !isMailbox() && mailboxSignLocation == null
                    && !bans.publicBanned && bans.bannedPlayers.isEmpty();
        }
    }

    private final GPExpansionPlugin plugin;
    private final File file;
    /**
     * A ConcurrentHashMap, so lookups and inserts from any thread need no lock; only load and save
     * are synchronized, and the fields inside a record have no locking of their own.
     */
    private final Map<String, ClaimData> claims = new ConcurrentHashMap<>();

    public ClaimDataStore(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        // The path is fixed here, but the folder is created only when save runs.
        this.file = new File(plugin.getDataFolder(), "claimdata.yml");
    }

    /** The data for an id, created (empty) when there is none yet; never null. */
    public ClaimData get(String claimId) {
        // A null id maps to the empty-string key instead of failing, so all null ids share one
        // record. computeIfAbsent inserts, so calling this only to read adds an entry; read paths
        // use find instead.
        return claims.computeIfAbsent(claimId == null ? "" : claimId, id -> new ClaimData());
    }

    private Optional<ClaimData> find(String claimId) {
        // Empty both for a null id and for an id with no record. Callers that map onto a null
        // field also get empty.
        return claimId == null ? Optional.empty() : Optional.ofNullable(claims.get(claimId));
    }

    // ---- name, description, listing, colour, spawn ----

    public Optional<String> getCustomName(String claimId) {
        // An absent record and an unset name both give Optional.empty.
        return find(claimId).map(d -> d.customName);
    }

    /** Sets the custom name; null or blank clears it. */
    public void setCustomName(String claimId, String name) {
        get(claimId).customName = name == null || name.isBlank() ? null : name;
    }

    public Optional<String> getDescription(String claimId) {
        return find(claimId).map(d -> d.description);
    }

    /** Sets the description; null or blank clears it. */
    public void setDescription(String claimId, String description) {
        get(claimId).description = description == null || description.isBlank() ? null : description;
    }

    /** The material name of the claim's icon. */
    public Optional<String> getIcon(String claimId) {
        return find(claimId).map(d -> d.icon);
    }

    /** Sets the icon's material name; null clears it. */
    public void setIcon(String claimId, String material) {
        get(claimId).icon = material;
    }

    public boolean isPublicListed(String claimId) {
        // False when there is no record, the same value a new record starts with.
        return find(claimId).map(d -> d.publicListed).orElse(false);
    }

    public void setPublicListed(String claimId, boolean listed) {
        get(claimId).publicListed = listed;
    }

    /** The claim's marker colour as written by the owner (e.g. "#33AAFF"). */
    public Optional<String> getWaypointColor(String claimId) {
        return find(claimId).map(d -> d.waypointColor);
    }

    public Optional<Location> getSpawn(String claimId) {
        return find(claimId).map(d -> d.spawn);
    }

    /** Sets the claim's spawn; null clears it. */
    public void setSpawn(String claimId, Location spawn) {
        get(claimId).spawn = spawn;
    }

    // ---- rentals ----

    public Optional<RentalData> getRental(String claimId) {
        // Empty when there is no record or the record has no rental.
        return find(claimId).map(d -> d.rental);
    }

    /** Every id with a rental. */
    public Map<String, RentalData> getAllRentals() {
        // The LinkedHashMap keeps whatever order the concurrent map iterated in, which is not
        // sorted by key. The values are the stored RentalData objects themselves, so editing one
        // edits the store.
        Map<String, RentalData> rentals = new LinkedHashMap<>();
        claims.forEach((id, d) -> {
            if (d.rental != null) {
                rentals.put(id, d.rental);
            }
        });
        return rentals;
    }

    public void setRental(String claimId, RentalData rental) {
        get(claimId).rental = rental;
    }

    public void clearRental(String claimId) {
        // Does nothing for an unknown id, so clearing never creates a record. A record emptied
        // this way stays in memory, but save skips it.
        find(claimId).ifPresent(d -> d.rental = null);
    }

    public Optional<PendingRentData> getPendingRent(String claimId) {
        return find(claimId).map(d -> d.pendingRent);
    }

    public void clearPendingRent(String claimId) {
        // Like clearRental, this never creates a record for an unknown id.
        find(claimId).ifPresent(d -> d.pendingRent = null);
    }

    // ---- evictions ----

    public Optional<EvictionData> getEviction(String claimId) {
        return find(claimId).map(d -> d.eviction);
    }

    public void clearEviction(String claimId) {
        // Like clearRental, this never creates a record for an unknown id.
        find(claimId).ifPresent(d -> d.eviction = null);
    }

    // ---- mailboxes ----

    public boolean isMailbox(String mailboxId) {
        // False for unknown ids. ClaimData.isMailbox decides what counts as a mailbox.
        return find(mailboxId).map(ClaimData::isMailbox).orElse(false);
    }

    public Optional<UUID> getMailboxOwner(String mailboxId) {
        return find(mailboxId).map(d -> d.mailboxOwner);
    }

    public void setMailboxOwner(String mailboxId, UUID owner) {
        get(mailboxId).mailboxOwner = owner;
    }

    public Optional<Location> getMailboxSignLocation(String mailboxId) {
        return find(mailboxId).map(d -> d.mailboxSignLocation);
    }

    public void setMailboxSignLocation(String mailboxId, Location signLocation) {
        get(mailboxId).mailboxSignLocation = signLocation;
    }

    public Optional<Location> getMailboxContainerLocation(String mailboxId) {
        return find(mailboxId).map(d -> d.mailboxContainerLocation);
    }

    public void setMailboxContainerLocation(String mailboxId, Location containerLocation) {
        get(mailboxId).mailboxContainerLocation = containerLocation;
    }

    /** Every mailbox id with its owner (the owner may be null for one not bought yet). */
    public Map<String, UUID> getAllMailboxes() {
        Map<String, UUID> mailboxes = new LinkedHashMap<>();
        claims.forEach((id, d) -> {
            if (d.isMailbox()) {
                // The owner is null when only a container is set.
                mailboxes.put(id, d.mailboxOwner);
            }
        });
        return mailboxes;
    }

    /** Forgets a mailbox: owner, sign and container. */
    public void clearMailbox(String mailboxId) {
        // The record stays in the map, and its rental, bans and other fields are kept.
        find(mailboxId).ifPresent(d -> {
            d.mailboxOwner = null;
            d.mailboxSignLocation = null;
            d.mailboxContainerLocation = null;
        });
    }

    // ---- file ----

    /** Reads claimdata.yml, replacing what is in memory. A missing file means no data. */
    public synchronized void load() {
        // The map is cleared first, so records held only in memory are dropped and a missing file
        // leaves the store empty.
        claims.clear();
        if (!file.isFile()) {
            return;
        }
        // Bukkit's loadConfiguration logs a malformed file and returns an empty configuration
        // instead of throwing, so the store then stays empty.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection all = yaml.getConfigurationSection("claims");
        if (all == null) {
            return;
        }
        for (String key : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(key);
            // A key holding a plain value instead of a section is skipped.
            if (s == null) {
                continue;
            }
            ClaimData d = new ClaimData();
            d.customName = s.getString("name");
            d.description = s.getString("description");
            d.icon = s.getString("icon");
            // Defaults to false, which matches save writing this key only when it is true.
            d.publicListed = s.getBoolean("public-listed", false);
            d.waypointColor = s.getString("waypoint-color");
            d.spawn = readLocation(s, "spawn");
            // Rental, pending rent and eviction are built only when their section exists, so
            // records without them keep null. Missing numbers inside a section read as 0.
            if (s.isConfigurationSection("rental")) {
                d.rental = new RentalData(readUuid(s.getString("rental.renter")), s.getLong("rental.expiry"),
                        readLocation(s, "rental.sign"));
            }
            if (s.isConfigurationSection("pending-rent")) {
                d.pendingRent = new PendingRentData(readUuid(s.getString("pending-rent.renter")),
                        s.getLong("pending-rent.created"));
            }
            if (s.isConfigurationSection("eviction")) {
                d.eviction = new EvictionData(s.getLong("eviction.effective-at"));
            }
            // readUuid turns a missing or malformed owner into null.
            d.mailboxOwner = readUuid(s.getString("mailbox.owner"));
            d.mailboxSignLocation = readLocation(s, "mailbox.sign");
            // Any of these is null when its world is not loaded. That location is then lost at the
            // next save.
            d.mailboxContainerLocation = readLocation(s, "mailbox.container");
            d.bans.publicBanned = s.getBoolean("bans.public", false);
            for (String banned : s.getStringList("bans.players")) {
                // Entries that fail to parse are dropped without a message, and duplicates
                // collapse in the set.
                UUID uuid = readUuid(banned);
                if (uuid != null) {
                    d.bans.bannedPlayers.add(uuid);
                }
            }
            // The key is decoded back, so an id that contained dots matches what callers pass:
            // "v:a%2Eb" becomes "v:a.b".
            claims.put(decodeKey(key), d);
        }
    }

    /** Writes every id that holds data to claimdata.yml. */
    public synchronized void save() {
        // Starts from a fresh configuration, so the file is rebuilt from memory and anything in
        // the old file that is not in the map is lost.
        YamlConfiguration yaml = new YamlConfiguration();
        claims.forEach((id, d) -> {
            // Records with nothing set produce no section at all.
            if (d.isEmpty()) {
                return;
            }
            // The escaped id stays a single path segment, so its fields land directly under it.
            String base = "claims." + encodeKey(id) + ".";
            // Bukkit drops a key set to null, so unset fields do not appear in the file.
            yaml.set(base + "name", d.customName);
            yaml.set(base + "description", d.description);
            yaml.set(base + "icon", d.icon);
            if (d.publicListed) {
                yaml.set(base + "public-listed", true);
            }
            yaml.set(base + "waypoint-color", d.waypointColor);
            writeLocation(yaml, base + "spawn", d.spawn);
            // Read into a local once, so the null check and the writes below see the same object
            // even if the field is replaced meanwhile.
            RentalData rental = d.rental;
            if (rental != null) {
                yaml.set(base + "rental.renter", rental.renter == null ? null : rental.renter.toString());
                yaml.set(base + "rental.expiry", rental.expiry);
                writeLocation(yaml, base + "rental.sign", rental.signLocation);
            }
            PendingRentData pending = d.pendingRent;
            if (pending != null) {
                yaml.set(base + "pending-rent.renter", pending.renter == null ? null : pending.renter.toString());
                yaml.set(base + "pending-rent.created", pending.createdAt);
            }
            EvictionData eviction = d.eviction;
            if (eviction != null) {
                yaml.set(base + "eviction.effective-at", eviction.effectiveAt);
            }
            // Stored as text and parsed back by readUuid on load.
            if (d.mailboxOwner != null) {
                yaml.set(base + "mailbox.owner", d.mailboxOwner.toString());
            }
            writeLocation(yaml, base + "mailbox.sign", d.mailboxSignLocation);
            writeLocation(yaml, base + "mailbox.container", d.mailboxContainerLocation);
            if (d.bans.publicBanned) {
                yaml.set(base + "bans.public", true);
            }
            if (!d.bans.bannedPlayers.isEmpty()) {
                List<String> banned = new ArrayList<>();
                // Saved as a list of UUID strings, which load parses one entry at a time.
                d.bans.bannedPlayers.forEach(uuid -> banned.add(uuid.toString()));
                yaml.set(base + "bans.players", banned);
            }
        });
        try {
            // Creates the data folder on the first save. Its result is ignored, and a failure
            // surfaces as the IOException below.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // Only logged: the data stays in memory and the next save writes it again.
            plugin.getLogger().warning("Could not save claimdata.yml: " + e.getMessage());
        }
    }

    private static void writeLocation(YamlConfiguration yaml, String path, Location location) {
        // A location without a world is not written, so after a reload that field reads as null.
        if (location == null || location.getWorld() == null) {
            return;
        }
        yaml.set(path + ".world", location.getWorld().getName());
        yaml.set(path + ".x", location.getX());
        yaml.set(path + ".y", location.getY());
        yaml.set(path + ".z", location.getZ());
        // Yaw and pitch are floats widened to double, which readLocation reads back with getDouble
        // and narrows to float.
        yaml.set(path + ".yaw", (double) location.getYaw());
        yaml.set(path + ".pitch", (double) location.getPitch());
    }

    /** A stored location, or null when absent or its world is not loaded. */
    private Location readLocation(ConfigurationSection section, String path) {
        // A missing section simply means no location, and no warning is logged for it.
        if (!section.isConfigurationSection(path)) {
            return null;
        }
        String worldName = section.getString(path + ".world");
        // getWorld gives null for a world that is not loaded, handled below together with a
        // missing name.
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            // The location is logged and dropped rather than built with a null world.
            plugin.getLogger().warning("claimdata.yml: unknown world '" + worldName + "' at " + path);
            return null;
        }
        // Missing coordinates read as 0.
        return new Location(world, section.getDouble(path + ".x"), section.getDouble(path + ".y"),
                section.getDouble(path + ".z"), (float) section.getDouble(path + ".yaw"),
                (float) section.getDouble(path + ".pitch"));
    }

    private static UUID readUuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Malformed text gives null instead of throwing, so one bad entry cannot stop the
            // whole load.
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Ids become YAML keys; a dot would split the path, so it is escaped. */
    private static String encodeKey(String id) {
        // For example, "v:a.b" becomes "v:a%2Eb", and decodeKey reverses it on load.
        return id.replace(".", "%2E");
    }

    private static String decodeKey(String key) {
        return key.replace("%2E", ".");
    }
}
