// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.BlueMapMap): only what the plug-in calls.
package de.bluecolored.bluemap.api;

import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

/** One rendered map of a world. */
public interface BlueMapMap {

    String getId();

    BlueMapWorld getWorld();

    /** The map's marker sets by id; changes show on the map. */
    Map<String, MarkerSet> getMarkerSets();
}
