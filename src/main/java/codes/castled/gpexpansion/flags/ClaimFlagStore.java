/*
 * Holds each claim's own flag values in memory and mirrors them to claimflags.yml under
 * claims.<id>. load resets everything and rebuilds the two maps and the usage counters from the
 * file, and save writes the current maps back. Between the two, set, setFilter and removeClaim
 * swap whole per-claim maps and move the counters only when a flag appears or disappears. get,
 * getFilter, countSet and isUsed are unsynchronized and read whatever map is current.
 */
package codes.castled.gpexpansion.flags;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persistent storage for the claim flag values (claimflags.yml). One section per claim id; each flag
 * is either a boolean or, for the filter flags, a mode plus a list of entries. Inheritance from
 * parent claims and server defaults is resolved in {@link ClaimFlagManager#resolve}, not here.
 *
 * <p>Reads go through concurrent maps whose per-claim maps are replaced, not modified; mutations are
 * synchronized. The {@link #isUsed} per-flag counters track whether a flag is set on any claim.
 */
public final class ClaimFlagStore {

    /** A filter flag's mode and entries. */
    public record FilterSetting(ClaimFlag.FilterMode mode, Set<String> entries) {

        public FilterSetting {
            // Copies the given entries into an insertion-ordered set before wrapping it, so later
            // changes to the caller's set are not seen here; save writes entries in this order.
            entries = Collections.unmodifiableSet(new LinkedHashSet<>(entries));
        }

        public boolean contains(String entry) {
            // Only the query is lowercased, so a match needs the stored entry to be lowercase too,
            // as load produces; a null entry is never contained.
            return entry != null && entries.contains(entry.toLowerCase(Locale.ROOT));
        }

        /** Whether an action with this entry passes the filter. */
        public boolean allows(String entry) {
            boolean listed = contains(entry);
            // With WHITELIST and entries {"zombie"}, allows("ZOMBIE") is true and
            // allows("skeleton") is false; any other mode inverts both, and a null entry then
            // passes.
            return mode == ClaimFlag.FilterMode.WHITELIST ? listed : !listed;
        }
    }

    private final GPExpansionPlugin plugin;
    private final File file;

    private final Map<String, Map<ClaimFlag, Boolean>> values = new ConcurrentHashMap<>();
    private final Map<String, Map<ClaimFlag, FilterSetting>> filters = new ConcurrentHashMap<>();
    /**
     * One slot per flag ordinal, counting how many claims hold that flag in either map; isUsed
     * reads it so the manager can skip flags no claim sets.
     */
    private final AtomicIntegerArray usage = new AtomicIntegerArray(ClaimFlag.values().length);

    public ClaimFlagStore(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "claimflags.yml");
    }

    // ----------------------------------------------------------------------
    // IO
    // ----------------------------------------------------------------------

    public synchronized void load() {
        // Clearing maps and counters first makes a repeated load start from zero instead of adding
        // to earlier counts; with no file or no claims section the store stays empty.
        values.clear();
        filters.clear();
        for (int i = 0; i < usage.length(); i++) {
            usage.set(i, 0);
        }
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection claims = yaml.getConfigurationSection("claims");
        if (claims == null) {
            return;
        }
        for (String claimId : claims.getKeys(false)) {
            ConfigurationSection section = claims.getConfigurationSection(claimId);
            if (section == null) {
                continue;
            }
            Map<ClaimFlag, Boolean> claimValues = new EnumMap<>(ClaimFlag.class);
            Map<ClaimFlag, FilterSetting> claimFilters = new EnumMap<>(ClaimFlag.class);
            for (String key : section.getKeys(false)) {
                ClaimFlag flag = ClaimFlag.fromId(key);
                if (flag == null) {
                    continue;
                }
                // Filter flags must be a nested section with mode and entries. Boolean flags are
                // kept only when the YAML value is an actual boolean, so a quoted "true" or a
                // number is skipped.
                if (flag.isFilter()) {
                    ConfigurationSection filterSection = section.getConfigurationSection(key);
                    if (filterSection == null) {
                        continue;
                    }
                    // A missing or unrecognised mode falls back to the flag's own default filter
                    // mode.
                    ClaimFlag.FilterMode mode = parseMode(
                            filterSection.getString("mode"), flag.defaultFilterMode());
                    Set<String> entries = new LinkedHashSet<>();
                    for (String entry : filterSection.getStringList("entries")) {
                        if (entry != null && !entry.isBlank()) {
                            // Entries are trimmed and lowercased with blanks dropped, so " Zombie"
                            // and "zombie" collapse into one entry.
                            entries.add(entry.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                    claimFilters.put(flag, new FilterSetting(mode, entries));
                } else if (section.isBoolean(key)) {
                    claimValues.put(flag, section.getBoolean(key));
                }
            }
            // Claims whose keys were all unknown or skipped leave no map behind; each stored flag
            // raises its counter once for this claim.
            if (!claimValues.isEmpty()) {
                values.put(claimId, claimValues);
                claimValues.keySet().forEach(flag -> usage.incrementAndGet(flag.ordinal()));
            }
            if (!claimFilters.isEmpty()) {
                filters.put(claimId, claimFilters);
                claimFilters.keySet().forEach(flag -> usage.incrementAndGet(flag.ordinal()));
            }
        }
    }

    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "GPExpansion claim flags, set through /claim flags.",
                "true = allowed, false = denied; filter flags store a mode and entries.",
                "Claims without an entry use the server defaults in config.yml (claim-flags.defaults)."));
        // The union of both key sets keeps claims that hold only filter flags; ids from values
        // come first, then those only in filters.
        Set<String> claimIds = new LinkedHashSet<>(values.keySet());
        claimIds.addAll(filters.keySet());
        for (String claimId : claimIds) {
            String base = "claims." + claimId + ".";
            Map<ClaimFlag, Boolean> claimValues = values.get(claimId);
            if (claimValues != null) {
                claimValues.forEach((flag, value) -> yaml.set(base + flag.id(), value));
            }
            Map<ClaimFlag, FilterSetting> claimFilters = filters.get(claimId);
            if (claimFilters != null) {
                claimFilters.forEach((flag, setting) -> {
                    // The mode is written as its enum name, which parseMode reads back by
                    // upper-casing.
                    yaml.set(base + flag.id() + ".mode", setting.mode().name());
                    yaml.set(base + flag.id() + ".entries", new ArrayList<>(setting.entries()));
                });
            }
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory values stay as they were and are
            // written again on the next save.
            plugin.getLogger().warning("Failed saving claimflags.yml: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------
    // Queries
    // ----------------------------------------------------------------------

    /** The claim's own boolean value, or null when unset (inheritance is resolved by the manager). */
    public Boolean get(String claimId, ClaimFlag flag) {
        // A null claim id, as claimId returns for a claim without an id, yields null rather than a
        // map lookup.
        Map<ClaimFlag, Boolean> claimValues = claimId == null ? null : values.get(claimId);
        return claimValues == null ? null : claimValues.get(flag);
    }

    public FilterSetting getFilter(String claimId, ClaimFlag flag) {
        Map<ClaimFlag, FilterSetting> claimFilters = claimId == null ? null : filters.get(claimId);
        return claimFilters == null ? null : claimFilters.get(flag);
    }

    // ----------------------------------------------------------------------
    // Mutations
    // ----------------------------------------------------------------------

    /** Sets or clears (null) a boolean flag on one claim. */
    public synchronized void set(String claimId, ClaimFlag flag, Boolean value) {
        Map<ClaimFlag, Boolean> current = values.get(claimId);
        boolean hadValue = current != null && current.containsKey(flag);
        // Changes go to a fresh copy that then replaces the old map, so unsynchronized readers
        // never see a per-claim map while it is being modified.
        Map<ClaimFlag, Boolean> next = new EnumMap<>(ClaimFlag.class);
        if (current != null) {
            next.putAll(current);
        }
        if (value == null) {
            next.remove(flag);
        } else {
            next.put(flag, value);
        }
        // Removing a claim's last flag drops the claim entry entirely, so countSet returns 0 and
        // save omits the claim.
        if (next.isEmpty()) {
            values.remove(claimId);
        } else {
            values.put(claimId, next);
        }
        // Counters move only on a real transition: changing true to false leaves the count alone,
        // and clearing a flag that was never set does nothing.
        adjustUsage(flag, hadValue, value != null);
    }

    /** Sets or clears (null) a filter flag on one claim. */
    public synchronized void setFilter(String claimId, ClaimFlag flag, FilterSetting setting) {
        Map<ClaimFlag, FilterSetting> current = filters.get(claimId);
        boolean hadValue = current != null && current.containsKey(flag);
        Map<ClaimFlag, FilterSetting> next = new EnumMap<>(ClaimFlag.class);
        if (current != null) {
            next.putAll(current);
        }
        if (setting == null) {
            next.remove(flag);
        } else {
            next.put(flag, setting);
        }
        if (next.isEmpty()) {
            filters.remove(claimId);
        } else {
            filters.put(claimId, next);
        }
        adjustUsage(flag, hadValue, setting != null);
    }

    /** Drops all flags of a deleted claim. Returns whether anything was removed. */
    public synchronized boolean removeClaim(String claimId) {
        boolean changed = false;
        // Each flag found in either map lowers its counter once; the result is true if either map
        // existed, so the caller saves only after an actual change.
        Map<ClaimFlag, Boolean> claimValues = values.remove(claimId);
        if (claimValues != null) {
            claimValues.keySet().forEach(flag -> usage.decrementAndGet(flag.ordinal()));
            changed = true;
        }
        Map<ClaimFlag, FilterSetting> claimFilters = filters.remove(claimId);
        if (claimFilters != null) {
            claimFilters.keySet().forEach(flag -> usage.decrementAndGet(flag.ordinal()));
            changed = true;
        }
        return changed;
    }

    /** Number of flag entries set directly on this claim. */
    public int countSet(String claimId) {
        // The two maps are read separately without the lock, so a concurrent mutation can make the
        // sum mix two moments.
        Map<ClaimFlag, Boolean> claimValues = values.get(claimId);
        Map<ClaimFlag, FilterSetting> claimFilters = filters.get(claimId);
        return (claimValues == null ? 0 : claimValues.size())
                + (claimFilters == null ? 0 : claimFilters.size());
    }

    /** Whether any claim defines the flag. */
    public boolean isUsed(ClaimFlag flag) {
        return usage.get(flag.ordinal()) > 0;
    }

    private void adjustUsage(ClaimFlag flag, boolean hadValue, boolean hasValue) {
        // hadValue and hasValue describe the flag on one claim before and after the change,
        // keeping each slot equal to the number of claims that set it.
        if (!hadValue && hasValue) {
            usage.incrementAndGet(flag.ordinal());
        } else if (hadValue && !hasValue) {
            usage.decrementAndGet(flag.ordinal());
        }
    }

    private static ClaimFlag.FilterMode parseMode(String raw, ClaimFlag.FilterMode fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            // For example " whitelist " becomes WHITELIST, while an unknown word such as "mixed"
            // falls through to the fallback.
            return ClaimFlag.FilterMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
