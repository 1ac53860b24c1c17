// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.ClaimPermission): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

/**
 * Permission levels inside a claim, strongest first. Build implies Container, which implies
 * Access. Edit (change or delete the claim) belongs to the owner only; Manage (grant trust) is
 * kept apart from the other three.
 */
public enum ClaimPermission {
    Edit,
    Manage,
    Build,
    Container,
    Access;

    /** Whether holding {@code other} also grants this permission. */
    public boolean isGrantedBy(ClaimPermission other) {
        if (other == null) {
            return false;
        }
        // Edit grants only Edit here, while in GriefPrevention Edit, the owner's level, also
        // grants every other level.
        if (this == Edit || this == Manage || other == Edit || other == Manage) {
            return other == this;
        }
        return other.ordinal() <= this.ordinal();
    }
}
