// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.markers.ShapeMarker): only what the plug-in calls.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;

import de.bluecolored.bluemap.api.math.Shape;

/** A flat polygon at one height. */
public class ShapeMarker extends Marker {

    private ShapeMarker(Map<String, Object> settings) {
        super("shape", settings);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends Marker.Builder<ShapeMarker, Builder> {

        public Builder shape(Shape shape, float y) {
            set("shape", shape);
            return set("y", y);
        }

        @Override
        public ShapeMarker build() {
            return new ShapeMarker(settings);
        }
    }
}
