// Stand-in for GPFlags (me.ryanhamshire.GPFlags.flags.FlagDefinition): only what the plug-in's bridge calls.
package me.ryanhamshire.GPFlags.flags;

import java.util.function.Function;

import me.ryanhamshire.GPFlags.SetFlagResult;

/**
 * A kind of flag: its name and the check its parameters must pass. The check gets the
 * parameters split on spaces (empty array for none) and returns an error text, or null when
 * they are valid.
 */
public class FlagDefinition {

    private final String name;
    private final Function<String[], String> parameterCheck;

    public FlagDefinition(String name, Function<String[], String> parameterCheck) {
        this.name = name;
        this.parameterCheck = parameterCheck;
    }

    public String getName() {
        return name;
    }

    /** Validates the space-joined parameters a flag is set with. */
    public SetFlagResult validateParameters(String parameters) {
        String trimmed = parameters == null ? "" : parameters.trim();
        String[] args = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        String error = parameterCheck == null ? null : parameterCheck.apply(args);
        return error == null ? new SetFlagResult(true, "ok") : new SetFlagResult(false, error);
    }
}
