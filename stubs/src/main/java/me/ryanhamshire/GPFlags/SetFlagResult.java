// Stand-in for GPFlags (me.ryanhamshire.GPFlags.SetFlagResult): only what the plug-in's bridge calls.
package me.ryanhamshire.GPFlags;

/** Outcome of setting or unsetting a flag: success, and a message saying why it failed. */
public class SetFlagResult {

    private final boolean success;
    private final String message;

    public SetFlagResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    /** What was done, or why the flag was rejected. */
    public String getMessage() {
        return message;
    }
}
