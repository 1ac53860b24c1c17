// Stand-in for the Dynmap API (org.dynmap.markers.MarkerAPI): only what the plug-in calls.
package org.dynmap.markers;

import java.util.Set;

/** The marker sets of the map. */
public interface MarkerAPI {

    /** The set with this id, or null. */
    MarkerSet getMarkerSet(String id);

    /** A new set; null when the id is taken. {@code iconLimit} (marker icons) may be null. */
    MarkerSet createMarkerSet(String id, String label, Set<?> iconLimit, boolean persistent);
}
