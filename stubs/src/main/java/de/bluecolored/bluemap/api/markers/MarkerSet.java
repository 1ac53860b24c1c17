// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.markers.MarkerSet): only what the plug-in calls.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A layer of markers on a map, keyed by marker id; prints as its label and settings. */
public class MarkerSet {

    private final String description;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    private MarkerSet(String description) {
        this.description = description;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public void put(String key, Marker marker) {
        markers.put(key, marker);
    }

    @Override
    public String toString() {
        return description;
    }

    public static class Builder {
        private String label;
        private Boolean toggleable;
        private Boolean defaultHidden;
        private Integer sorting;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(Boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(Boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public Builder sorting(Integer sorting) {
            this.sorting = sorting;
            return this;
        }

        /**
         * Unset builder values print here as "null". BlueMap's own MarkerSet keeps label,
         * toggleable, default-hidden and sorting as fields with getters, but this stub keeps them
         * only as text.
         */
        public MarkerSet build() {
            return new MarkerSet("\"" + label + "\" toggleable=" + toggleable + " default-hidden=" + defaultHidden
                    + " sorting=" + sorting);
        }
    }
}
