// Stand-in for the Dynmap API (org.dynmap.markers.AreaMarker): only what the plug-in calls.
package org.dynmap.markers;

/** A polygon drawn on the map, with a label and a description shown when it is clicked. */
public interface AreaMarker {

    void setCornerLocations(double[] xs, double[] zs);

    void setLabel(String label);

    /** The Y range the area covers (the whole height until set). */
    void setRangeY(double top, double bottom);

    /** Outline: weight in pixels, opacity 0..1, colour 0xRRGGBB. */
    void setLineStyle(int weight, double opacity, int color);

    void setFillStyle(double opacity, int color);

    /** The HTML shown when the area is clicked. */
    void setDescription(String description);

    /** Removes the marker from its set. */
    void deleteMarker();
}
