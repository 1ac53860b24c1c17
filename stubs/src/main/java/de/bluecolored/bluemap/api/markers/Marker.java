// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.markers.Marker): only what the plug-in calls.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

import de.bluecolored.bluemap.api.math.Color;

/** A marker on a map; prints as its kind and the settings it was built with. */
public abstract class Marker {

    private final String text;

    protected Marker(String kind, Map<String, Object> settings) {
        StringBuilder text = new StringBuilder(kind);
        settings.forEach((name, value) -> text.append(' ').append(name).append('=').append(value));
        this.text = text.toString();
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Builds a marker of type {@code T}, with the settings shape and extrude markers share; {@code B} is
     * the builder's own type.
     */
    public abstract static class Builder<T extends Marker, B extends Builder<T, B>> {

        /** Stand-in: the settings given so far, in the order they print. */
        protected final Map<String, Object> settings = new LinkedHashMap<>();

        public B label(String label) {
            return set("label", '"' + label + '"');
        }

        public B lineColor(Color color) {
            return set("line", color);
        }

        public B lineWidth(int width) {
            return set("line-width", width);
        }

        public B fillColor(Color color) {
            return set("fill", color);
        }

        public B depthTestEnabled(boolean enabled) {
            return set("depth-test", enabled);
        }

        @SuppressWarnings("unchecked")
        protected B set(String name, Object value) {
            settings.put(name, value);
            return (B) this;
        }

        public abstract T build();
    }
}
