// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.CreateClaimResult): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

/** Outcome of {@link DataStore#createClaim}: the new claim, or on failure the claim in the way (may be null). */
public class CreateClaimResult {
    public boolean succeeded;
    public Claim claim;

    public CreateClaimResult(boolean succeeded, Claim claim) {
        this.succeeded = succeeded;
        this.claim = claim;
    }
}
