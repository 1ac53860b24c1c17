// Stand-in for the Dynmap API (org.dynmap.markers.MarkerSet): only what the plug-in calls.
package org.dynmap.markers;

/** A layer of markers. */
public interface MarkerSet {

    /** Removes the set and its markers from the map. */
    void deleteMarkerSet();

    void setMarkerSetLabel(String label);

    /** A new area with corners (xs[i], zs[i]) in the world; null when the id is taken in this set. */
    AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] xs, double[] zs,
                                boolean persistent);
}
