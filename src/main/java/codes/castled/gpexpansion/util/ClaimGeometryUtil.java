/*
 * Turns a claim passed as a plain Object into display values, its owner's name and its area, by
 * asking one shared GPBridge instance.
 */
package codes.castled.gpexpansion.util;

import codes.castled.gpexpansion.gp.GPBridge;

/** Small read-outs of a GriefPrevention claim (passed as Object) for display. */
public final class ClaimGeometryUtil {
    private static final GPBridge GP = new GPBridge();

    private ClaimGeometryUtil() {
    }

    /** The owner's name, GriefPrevention's admin-claim name for admin claims. */
    public static String getOwnerName(Object claim) {
        // Checked first, since an admin claim has no player owner to name.
        if (GP.isAdminClaim(claim)) {
            return GP.getGPMessageOr("OwnerNameForAdminClaims", "an administrator");
        }
        return GP.getClaimOwnerName(claim);
    }

    /** The claim's ground area in blocks, 0 when unknown. */
    public static int getClaimArea(Object claim) {
        return GP.getClaimAreaSafe(claim);
    }
}
