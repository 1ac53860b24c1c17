package codes.castled.gpexpansion.flags;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import codes.castled.gpexpansion.util.Mini;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Core of the claim flag system: reads the claim flag settings, registers the flag permissions and
 * resolves flags hierarchically (claim, parent claims, server default - the closest definition wins
 * and an unset flag falls through).
 */
public final class ClaimFlagManager {

    public static final String BYPASS_PERMISSION = "griefprevention.claim.flags.bypass";

    /** Minimum gap between two denial messages for one player. */
    private static final long DENY_MESSAGE_COOLDOWN_MS = 2000L;

    private final GPExpansionPlugin plugin;
    private final ClaimFlagStore store;

    private volatile boolean enabled = true;
    /**
     * These settings are replaced as whole objects by reloadSettings, never modified in place, so
     * a reader sees either the old set or the new one.
     */
    private volatile Map<ClaimFlag, Boolean> defaults = new EnumMap<>(ClaimFlag.class);
    private volatile Set<ClaimFlag> disabled = EnumSet.noneOf(ClaimFlag.class);
    private volatile Set<String> ignoredSpawnReasons = Set.of();
    private volatile String denyMessageMode = "actionbar";

    private final Map<UUID, Long> lastDenyMessage = new ConcurrentHashMap<>();
    private volatile ClaimPermission containerPermission;

    public ClaimFlagManager(GPExpansionPlugin plugin, ClaimFlagStore store) {
        this.plugin = plugin;
        this.store = store;
        reloadSettings();
        registerPermissions();
    }

    public ClaimFlagStore store() {
        return store;
    }

    // ----------------------------------------------------------------------
    // Configuration
    // ----------------------------------------------------------------------

    public void reloadSettings() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.enabled = config.getBoolean("claim-flags.enabled", true);

        Map<ClaimFlag, Boolean> parsedDefaults = new EnumMap<>(ClaimFlag.class);
        ConfigurationSection section = config.getConfigurationSection("claim-flags.defaults");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ClaimFlag flag = ClaimFlag.fromId(key);
                // Filter flags have no server default, so they are skipped without a warning.
                // Unknown ids are skipped with one.
                if (flag == null || flag.isFilter()) {
                    if (flag == null) {
                        plugin.getLogger().warning("Unknown flag in claim-flags.defaults: " + key);
                    }
                    continue;
                }
                // String.valueOf accepts both YAML booleans and strings. For example " Allow"
                // becomes "allow", which means true. An unrecognised value leaves the flag unset,
                // so it resolves to null.
                String raw = String.valueOf(section.get(key)).trim().toLowerCase(Locale.ROOT);
                switch (raw) {
                    case "true", "allow", "allowed", "on" -> parsedDefaults.put(flag, true);
                    case "false", "deny", "denied", "off" -> parsedDefaults.put(flag, false);
                    default -> { /* leave unset */ }
                }
            }
        }
        this.defaults = parsedDefaults;

        Set<ClaimFlag> parsedDisabled = EnumSet.noneOf(ClaimFlag.class);
        // Unknown ids in disabled-flags are ignored silently.
        for (String id : config.getStringList("claim-flags.disabled-flags")) {
            ClaimFlag flag = ClaimFlag.fromId(id);
            if (flag != null) {
                parsedDisabled.add(flag);
            }
        }
        this.disabled = parsedDisabled;

        Set<String> reasons = new HashSet<>();
        for (String reason : config.getStringList("claim-flags.spawn-flags-ignore-reasons")) {
            // Stored upper-cased. isSpawnReasonIgnored compares exactly, so callers must pass the
            // upper-case reason name.
            reasons.add(reason.trim().toUpperCase(Locale.ROOT));
        }
        this.ignoredSpawnReasons = reasons;

        // Any mode other than "none" or "chat" is treated as the action bar.
        this.denyMessageMode = config.getString("claim-flags.deny-message", "actionbar").toLowerCase(Locale.ROOT);
    }

    private void registerPermissions() {
        var pm = plugin.getServer().getPluginManager();
        var children = new java.util.HashMap<String, Boolean>();
        for (ClaimFlag flag : ClaimFlag.values()) {
            children.put(flag.permission(), true);
            // A permission that is already registered is kept as is. It still becomes a child of
            // the wildcard below.
            if (pm.getPermission(flag.permission()) == null) {
                pm.addPermission(new org.bukkit.permissions.Permission(
                        flag.permission(),
                        "Allows changing the " + flag.displayName() + " claim flag",
                        org.bukkit.permissions.PermissionDefault.TRUE));
            }
        }
        if (pm.getPermission("griefprevention.claim.flag.*") == null) {
            pm.addPermission(new org.bukkit.permissions.Permission(
                    "griefprevention.claim.flag.*",
                    "Allows changing every built-in claim flag",
                    org.bukkit.permissions.PermissionDefault.TRUE,
                    children));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Globally enabled and not on the disabled-flags list. */
    public boolean isAvailable(ClaimFlag flag) {
        return enabled && !disabled.contains(flag);
    }

    /**
     * Available and meaningful: set on at least one claim, or carrying a server default.
     */
    public boolean isActive(ClaimFlag flag) {
        // A flag that no claim sets and that has no default is inactive, so listeners can skip the
        // claim lookup entirely.
        return isAvailable(flag) && (store.isUsed(flag) || defaults.containsKey(flag));
    }

    /**
     * Whether the spawn reason is listed in claim-flags.spawn-flags-ignore-reasons.
     */
    public boolean isSpawnReasonIgnored(String reason) {
        return reason != null && ignoredSpawnReasons.contains(reason);
    }

    public Boolean serverDefault(ClaimFlag flag) {
        return defaults.get(flag);
    }

    // ----------------------------------------------------------------------
    // Resolution
    // ----------------------------------------------------------------------

    /**
     * The claim at this location, or null when there is none or GriefPrevention is unavailable.
     */
    public Claim claimAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        GriefPrevention gp = GriefPrevention.instance;
        if (gp == null || gp.dataStore == null) {
            return null;
        }
        try {
            return gp.dataStore.getClaimAt(location, false, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String claimId(Claim claim) {
        Long id = claim == null ? null : claim.getID();
        return id == null ? null : String.valueOf(id);
    }

    /**
     * The effective value of a flag for a claim, walking subdivision -> parent (at most 16 levels)
     * -> server default. Returns null when the flag is set nowhere.
     */
    public Boolean resolve(ClaimFlag flag, Claim claim) {
        int depth = 0;
        // The loop visits at most 16 claims: the claim itself and up to 15 ancestors. This bounds
        // the walk even if a parent chain loops back on itself.
        for (Claim current = claim; current != null && depth++ < 16; current = current.parent) {
            Boolean value = store.get(claimId(current), flag);
            if (value != null) {
                return value;
            }
        }
        // Filter flags never reach a default here, because reloadSettings never stores defaults
        // for them.
        return defaults.get(flag);
    }

    /** Where the effective value came from: "claim", "parent", "default", or null when unset. */
    public String resolveSource(ClaimFlag flag, Claim claim) {
        // Filter flags are looked up in the filter map and boolean flags in the value map. The
        // claim itself is checked first, then up to 16 ancestors.
        if (claim != null && (flag.isFilter()
                ? store.getFilter(claimId(claim), flag) != null
                : store.get(claimId(claim), flag) != null)) {
            return "claim";
        }
        Claim parent = claim == null ? null : claim.parent;
        int depth = 0;
        while (parent != null && depth++ < 16) {
            if (flag.isFilter()
                    ? store.getFilter(claimId(parent), flag) != null
                    : store.get(claimId(parent), flag) != null) {
                return "parent";
            }
            parent = parent.parent;
        }
        // Filter flags never report "default".
        return (!flag.isFilter() && defaults.containsKey(flag)) ? "default" : null;
    }

    /** The filter setting resolved through the hierarchy, or null when nothing is configured. */
    public ClaimFlagStore.FilterSetting resolveFilter(ClaimFlag flag, Claim claim) {
        int depth = 0;
        for (Claim current = claim; current != null && depth++ < 16; current = current.parent) {
            ClaimFlagStore.FilterSetting setting = store.getFilter(claimId(current), flag);
            if (setting != null) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Whether a boolean flag is explicitly denied for a claim (false = deny; true/unset = not
     * denied).
     */
    public boolean isDenied(ClaimFlag flag, Claim claim) {
        if (claim == null) {
            return false;
        }
        Boolean value = resolve(flag, claim);
        // Unset and true both count as "not denied". Only an explicit false denies.
        return value != null && !value;
    }

    /**
     * Whether the player is an outsider for the given trust level in this claim. Bypass-permission
     * holders are never outsiders; a missing player, or trust level {@link ClaimFlag.Trust#NONE},
     * always is. The owner and players GriefPrevention grants the matching permission are insiders.
     */
    public boolean isOutsider(Player player, Claim claim, ClaimFlag.Trust trust) {
        if (player == null) {
            return true;
        }
        // Bypass is checked before NONE, so bypass holders are insiders even at trust level NONE.
        if (player.hasPermission(BYPASS_PERMISSION)) {
            return false;
        }
        if (trust == ClaimFlag.Trust.NONE) {
            return true;
        }
        // The claim must not be null here; it is dereferenced without a check.
        UUID owner = claim.getOwnerID();
        if (owner != null && owner.equals(player.getUniqueId())) {
            return false;
        }
        ClaimPermission required = switch (trust) {
            case CONTAINER -> containerPermission();
            case BUILD -> ClaimPermission.Build;
            // ACCESS, and any trust level other than NONE, CONTAINER and BUILD, falls back to
            // Access.
            default -> ClaimPermission.Access;
        };
        try {
            // A non-null result from checkPermission means the permission is denied. An exception
            // also counts as outsider.
            return claim.checkPermission(player, required, null) != null;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * The GP permission naming container access, called "Container" or "Inventory" depending on the
     * GriefPrevention version. Resolved lazily and once.
     */
    private ClaimPermission containerPermission() {
        // Concurrent first calls may both resolve the value, but they arrive at the same constant.
        // If neither name exists, the IllegalArgumentException propagates to the caller.
        ClaimPermission resolved = containerPermission;
        if (resolved == null) {
            try {
                resolved = ClaimPermission.valueOf("Container");
            } catch (IllegalArgumentException notThere) {
                resolved = ClaimPermission.valueOf("Inventory");
            }
            containerPermission = resolved;
        }
        return resolved;
    }

    /** The claim trust level matching {@code permission}, or null for any other permission. */
    public static ClaimFlag.Trust trustFor(ClaimPermission permission) {
        if (permission == null) {
            return null;
        }
        // Matching by name lets both "Container" and "Inventory" map without referring to a
        // constant that one GriefPrevention version lacks.
        return switch (permission.name()) {
            case "Build" -> ClaimFlag.Trust.BUILD;
            case "Container", "Inventory" -> ClaimFlag.Trust.CONTAINER;
            case "Access" -> ClaimFlag.Trust.ACCESS;
            default -> null;
        };
    }

    // ----------------------------------------------------------------------
    // Feedback
    // ----------------------------------------------------------------------

    /** Sends the configurable "denied" message to the player, rate-limited per player. */
    public void notifyDenied(Player player, ClaimFlag flag) {
        if (player == null || "none".equals(denyMessageMode)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastDenyMessage.get(player.getUniqueId());
        // Example: after a message at t=1000, calls up to t=2999 are dropped and t=3000 sends
        // again. The timestamp is updated only when a message is actually sent.
        if (last != null && now - last < DENY_MESSAGE_COOLDOWN_MS) {
            return;
        }
        lastDenyMessage.put(player.getUniqueId(), now);

        String raw = plugin.getMessages().getRaw("flags.denied", "{flag}", displayName(flag));
        if ("chat".equals(denyMessageMode)) {
            Mini.send(player, LegacyComponentSerializer.legacyAmpersand().deserialize(raw));
            return;
        }
        // Action bar: sent as section-coded legacy text.
        String legacy = Mini.toSection(raw);
        player.spigot().sendMessage(
                net.md_5.bungee.api.ChatMessageType.ACTION_BAR,
                net.md_5.bungee.api.chat.TextComponent.fromLegacyText(legacy));
    }

    /**
     * Without this call the map keeps one entry per player who was ever notified.
     */
    public void forget(UUID playerId) {
        lastDenyMessage.remove(playerId);
    }

    public String displayName(ClaimFlag flag) {
        FileConfiguration gui = plugin.getGUIManager() != null
                ? plugin.getGUIManager().getGUIConfig("flags") : null;
        String name = gui != null ? gui.getString("flags." + flag.id() + ".name") : null;
        // A missing or blank GUI name falls back to the flag's built-in display name.
        return name == null || name.isBlank() ? flag.displayName() : name;
    }

    /** Available flags in a category. */
    public List<ClaimFlag> availableFlags(ClaimFlag.Category category) {
        return ClaimFlag.byCategory(category).stream().filter(this::isAvailable).toList();
    }
}
