// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.Messages): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

/** Ids of GriefPrevention's player-facing texts, read with {@link DataStore#getMessage}. */
public enum Messages {
    /**
     * Fixed texts here; GriefPrevention reads configurable ones instead.
     */
    OwnerNameForAdminClaims("an administrator"),
    UnknownPlayerName("someone");

    final String defaultText;

    Messages(String defaultText) {
        this.defaultText = defaultText;
    }
}
