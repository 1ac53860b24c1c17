// Stand-in for GPFlags (me.ryanhamshire.GPFlags.FlagManager): only what the plug-in's bridge calls.
package me.ryanhamshire.GPFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.ryanhamshire.GPFlags.flags.FlagDefinition;
import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Flag definitions by name (case-insensitive) and the flags set on claims, kept in memory keyed
 * by claim id. A subdivision without its own setting takes its parent claim's.
 */
public class FlagManager {

    private final Map<String, FlagDefinition> definitions = new LinkedHashMap<>();
    /**
     * Flags are kept only in memory here, so every setting is lost when the server stops, unlike
     * GPFlags, which saves its flags to a file.
     */
    private final Map<String, Map<String, Flag>> claimFlags = new HashMap<>();

    public void registerFlagDefinition(FlagDefinition def) {
        definitions.put(key(def.getName()), def);
    }

    /** The definition with this name, ignoring case, or null. */
    public FlagDefinition getFlagDefinitionByName(String name) {
        return name == null ? null : definitions.get(key(name));
    }

    public Collection<FlagDefinition> getFlagDefinitions() {
        return List.copyOf(definitions.values());
    }

    /**
     * Sets a flag on a claim. Turning it on validates the parameters (args, joined with spaces);
     * turning it off stores an explicit "off" that overrides the parent claim's setting.
     */
    public SetFlagResult setFlag(String claimId, FlagDefinition def, boolean isActive,
                                 CommandSender sender, String... args) {
        if (claimId == null || def == null) {
            return new SetFlagResult(false, "No such claim or flag.");
        }
        String parameters = "";
        if (isActive) {
            parameters = args == null ? "" : String.join(" ", args).trim();
            SetFlagResult check = def.validateParameters(parameters);
            if (!check.isSuccess()) {
                return check;
            }
        }
        claimFlags.computeIfAbsent(claimId, id -> new LinkedHashMap<>())
                .put(key(def.getName()), new Flag(def, parameters, isActive));
        return new SetFlagResult(true, def.getName() + (isActive ? " set" : " turned off")
                + (parameters.isEmpty() ? "" : " (" + parameters + ")") + " on claim " + claimId + ".");
    }

    /** Removes the claim's own setting, so the claim follows its parent again. */
    public SetFlagResult unSetFlag(String claimId, FlagDefinition def) {
        Map<String, Flag> flags = claimId == null || def == null ? null : claimFlags.get(claimId);
        if (flags == null || flags.remove(key(def.getName())) == null) {
            return new SetFlagResult(false, "That flag is not set on claim " + claimId + ".");
        }
        return new SetFlagResult(true, def.getName() + " unset on claim " + claimId + ".");
    }

    /** The flag set on this claim itself (on or off), or null. */
    public Flag getRawClaimFlag(Claim claim, String flagName) {
        if (claim == null || claim.getID() == null) {
            return null;
        }
        Map<String, Flag> flags = claimFlags.get(String.valueOf(claim.getID()));
        return flags == null || flagName == null ? null : flags.get(key(flagName));
    }

    /**
     * The flag in force on the claim: its own setting, else its parent's. Returns null when the
     * nearest setting is "off" or there is none. The location is not used by this stand-in.
     */
    public Flag getEffectiveFlag(Location location, String flagName, Claim claim) {
        for (Claim c = claim; c != null; c = c.parent) {
            Flag flag = getRawClaimFlag(c, flagName);
            if (flag != null) {
                return flag.getSet() ? flag : null;
            }
        }
        // When no claim in the chain sets the flag, this stub stops with null, whereas GPFlags
        // goes on to a flag set for the world and then to a server-wide one.
        return null;
    }

    /** Every flag set on the claim itself, on or off. */
    public Collection<Flag> getFlags(String claimId) {
        Map<String, Flag> flags = claimFlags.get(claimId);
        return flags == null ? List.of() : new ArrayList<>(flags.values());
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
