/*
 * Wraps GPFlags' flag manager behind static calls that take claims as plain objects and claim ids
 * as strings. Every public method starts with isAvailable, which checks the Bukkit plug-in
 * registry before any GPFlags class is touched. Reads go through getEffectiveFlagState, which
 * prefers the claim's own flag over the inherited one. Writes first resolve the flag name to a
 * definition and then ask the manager to set or unset it. Failures come back as empty results or
 * false rather than as exceptions.
 */
package codes.castled.gpexpansion.gp;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.ryanhamshire.GPFlags.Flag;
import me.ryanhamshire.GPFlags.FlagManager;
import me.ryanhamshire.GPFlags.GPFlags;
import me.ryanhamshire.GPFlags.flags.FlagDefinition;
import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads and writes GPFlags flags on GriefPrevention claims. Every member first checks that the
 * GPFlags plug-in is enabled, so nothing touches GPFlags' classes when it is not installed.
 */
public final class GPFlagsBridge {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private GPFlagsBridge() {
    }

    /** A flag as it applies to one claim. */
    public static final class ClaimFlagState {

        private final boolean enabled;
        private final boolean explicit;
        private final String parameters;

        ClaimFlagState(boolean enabled, boolean explicit, String parameters) {
            this.enabled = enabled;
            this.explicit = explicit;
            this.parameters = parameters;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** True when the flag is set on this claim itself, false when it comes from the parent. */
        public boolean isExplicit() {
            return explicit;
        }

        /** The flag's parameters; null or empty when it has none. */
        public String getParameters() {
            return parameters;
        }
    }

    /** Whether the GPFlags plug-in is present and enabled. */
    public static boolean isAvailable() {
        // The registry check runs first, so GPFlags classes are only reached when the plug-in is
        // loaded and enabled.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("GPFlags");
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        try {
            return GPFlags.getInstance() != null && GPFlags.getInstance().getFlagManager() != null;
        } catch (LinkageError e) {
            return false;
        }
    }

    /** Names of every flag GPFlags defines, sorted ignoring case; empty when GPFlags is missing. */
    public static List<String> getFlagNames() {
        List<String> names = new ArrayList<>();
        if (!isAvailable()) {
            return names;
        }
        // Names are taken as GPFlags spells them, and each call returns a fresh list the caller
        // may change.
        for (FlagDefinition def : manager().getFlagDefinitions()) {
            names.add(def.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * The flag's state on the claim: its own setting (explicit), else the one it inherits (not
     * explicit). Empty when the flag is neither set nor inherited, or GPFlags is missing.
     */
    public static Optional<ClaimFlagState> getEffectiveFlagState(Object claim, String flagName) {
        // Any claim that is not a GriefPrevention Claim, including null, gives empty, which lets
        // callers pass claims typed as Object.
        if (!(claim instanceof Claim gpClaim) || flagName == null || !isAvailable()) {
            return Optional.empty();
        }
        FlagManager flags = manager();
        // The raw lookup sees only this claim's own setting, so a hit is reported as explicit even
        // when the flag is set to off.
        Flag own = flags.getRawClaimFlag(gpClaim, flagName);
        if (own != null) {
            return Optional.of(new ClaimFlagState(own.getSet(), true, own.getParameters()));
        }
        // Only reached when the claim has no setting of its own; whatever this finds is reported
        // as not explicit.
        Flag inherited = flags.getEffectiveFlag(null, flagName, gpClaim);
        if (inherited != null) {
            return Optional.of(new ClaimFlagState(inherited.getSet(), false, inherited.getParameters()));
        }
        return Optional.empty();
    }

    /**
     * Turns a flag on (with args as its parameters) or off on the claim. Returns false when
     * GPFlags is missing, the flag is unknown or GPFlags rejects the parameters.
     */
    public static boolean setFlagState(String claimId, String flagName, boolean enabled, Player actor,
                                       String... args) {
        if (claimId == null || flagName == null || !isAvailable()) {
            return false;
        }
        FlagDefinition def = manager().getFlagDefinitionByName(flagName);
        if (def == null) {
            return false;
        }
        // A null args array becomes an empty one, which is also what a call with no trailing
        // arguments already passes; the manager result's isSuccess is the return value.
        return manager().setFlag(claimId, def, enabled, actor, args == null ? new String[0] : args).isSuccess();
    }

    /** Removes the claim's own setting of a flag, so it follows its parent again. */
    public static boolean unsetFlag(String claimId, String flagName) {
        if (claimId == null || flagName == null || !isAvailable()) {
            return false;
        }
        FlagDefinition def = manager().getFlagDefinitionByName(flagName);
        // An unknown flag name short-circuits to false without calling the manager.
        return def != null && manager().unSetFlag(claimId, def).isSuccess();
    }

    /**
     * Assumes isAvailable has already returned true, which every caller checks first.
     */
    private static FlagManager manager() {
        return GPFlags.getInstance().getFlagManager();
    }
}
