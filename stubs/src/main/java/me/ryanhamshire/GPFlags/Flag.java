// Stand-in for GPFlags (me.ryanhamshire.GPFlags.Flag): only what the plug-in's bridge calls.
package me.ryanhamshire.GPFlags;

import me.ryanhamshire.GPFlags.flags.FlagDefinition;

/** One flag set on a claim: its definition, whether it is on, and its parameters ("" for none). */
public class Flag {

    private final FlagDefinition flagDefinition;
    private final String parameters;
    private final boolean set;

    public Flag(FlagDefinition flagDefinition, String parameters, boolean set) {
        this.flagDefinition = flagDefinition;
        this.parameters = parameters == null ? "" : parameters;
        this.set = set;
    }

    public FlagDefinition getFlagDefinition() {
        return flagDefinition;
    }

    public String getParameters() {
        return parameters;
    }

    /** True when the flag is on; false when it is explicitly turned off on this claim. */
    public boolean getSet() {
        return set;
    }
}
