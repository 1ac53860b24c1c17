// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.markers.ExtrudeMarker): only what the plug-in calls.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;

import de.bluecolored.bluemap.api.math.Shape;

/** A polygon extruded between two heights. */
public class ExtrudeMarker extends Marker {

    private ExtrudeMarker(Map<String, Object> settings) {
        super("extrude", settings);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends Marker.Builder<ExtrudeMarker, Builder> {

        public Builder shape(Shape shape, float minY, float maxY) {
            set("shape", shape);
            return set("y", minY + ".." + maxY);
        }

        @Override
        public ExtrudeMarker build() {
            return new ExtrudeMarker(settings);
        }
    }
}
