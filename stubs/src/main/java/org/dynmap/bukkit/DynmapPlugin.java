// Stand-in for Dynmap (the "dynmap" plug-in): its marker API, with marker sets and markers kept in memory.
package org.dynmap.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

/** The Dynmap plug-in; the console's {@code markers} command prints {@link #describeMarkers()}. */
public class DynmapPlugin extends JavaPlugin implements DynmapAPI, MarkerAPI {

    private final Map<String, Layer> sets = new LinkedHashMap<>();

    @Override
    public MarkerAPI getMarkerAPI() {
        return isEnabled() ? this : null;
    }

    @Override
    public MarkerSet getMarkerSet(String id) {
        return sets.get(id);
    }

    @Override
    public MarkerSet createMarkerSet(String id, String label, Set<?> iconLimit, boolean persistent) {
        // iconLimit and persistent are ignored, so sets live only in memory, where Dynmap saves
        // persistent sets to its marker file.
        return sets.containsKey(id) ? null : sets.computeIfAbsent(id, k -> new Layer(id, label));
    }

    /** One line per marker set, then one per area: id, label, world, corners, Y range, colours, description. */
    public List<String> describeMarkers() {
        List<String> lines = new ArrayList<>();
        for (Layer set : sets.values()) {
            lines.add("[dynmap] set " + set.id + " \"" + set.label + "\": " + set.areas.size() + " area(s)");
            set.areas.values().forEach(area -> lines.add("  " + area));
        }
        return lines;
    }

    private final class Layer implements MarkerSet {
        private final String id;
        private String label;
        private final Map<String, Area> areas = new LinkedHashMap<>();

        Layer(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public void deleteMarkerSet() {
            sets.remove(id, this);
        }

        @Override
        public void setMarkerSetLabel(String label) {
            this.label = label;
        }

        @Override
        public AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] xs,
                                           double[] zs, boolean persistent) {
            // markup and persistent are ignored here; Dynmap uses markup to treat the label as
            // HTML and saves persistent markers.
            if (areas.containsKey(id)) {
                return null;
            }
            Area area = new Area(this, id, world);
            area.setLabel(label);
            area.setCornerLocations(xs, zs);
            areas.put(id, area);
            return area;
        }
    }

    private static final class Area implements AreaMarker {
        private final Layer set;
        private final String id;
        private final String world;
        private String label;
        private String description = "";
        private double[] xs;
        private double[] zs;
        private String range = "all";
        private String line = "";
        private String fill = "";

        Area(Layer set, String id, String world) {
            this.set = set;
            this.id = id;
            this.world = world;
        }

        @Override
        public void setCornerLocations(double[] xs, double[] zs) {
            this.xs = xs.clone();
            this.zs = zs.clone();
        }

        @Override
        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public void setRangeY(double top, double bottom) {
            range = bottom + ".." + top;
        }

        @Override
        public void setLineStyle(int weight, double opacity, int color) {
            line = String.format("%dpx #%06X @%.2f", weight, color, opacity);
        }

        @Override
        public void setFillStyle(double opacity, int color) {
            fill = String.format("#%06X @%.2f", color, opacity);
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void deleteMarker() {
            set.areas.remove(id, this);
        }

        @Override
        public String toString() {
            StringBuilder corners = new StringBuilder();
            for (int i = 0; i < xs.length; i++) {
                corners.append(" (").append(xs[i]).append(", ").append(zs[i]).append(')');
            }
            return id + " \"" + label + "\" " + world + corners + " y " + range + " line " + line + " fill " + fill
                    + " | " + description;
        }
    }
}
