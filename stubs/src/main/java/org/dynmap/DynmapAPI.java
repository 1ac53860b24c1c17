// Stand-in for the Dynmap API (org.dynmap.DynmapAPI): only what the plug-in calls.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

/** Implemented by the Dynmap plug-in object. */
public interface DynmapAPI {

    /** The marker API; null while markers are not available. */
    MarkerAPI getMarkerAPI();
}
