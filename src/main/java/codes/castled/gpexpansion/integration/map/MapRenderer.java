package codes.castled.gpexpansion.integration.map;

import java.util.Collection;

/**
 * Draws claims on one map plug-in.
 */
public interface MapRenderer {

    /** Draws these claims, replacing what the previous call drew. */
    void renderAll(Collection<ClaimShape> claims);

    /** Removes everything this renderer drew. */
    void clear();
}
