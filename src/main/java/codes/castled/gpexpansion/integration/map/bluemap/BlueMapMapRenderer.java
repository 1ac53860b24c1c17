/*
 * Publishes GriefPrevention-style claims as markers on every BlueMap map whose world matches the
 * claim's Bukkit world. renderAll gets the BlueMap API and builds a lookup from BlueMap world id
 * to Bukkit world names. For each map it then builds a new marker set, adds one marker per
 * matching claim, and stores the set under markerSetId. clear removes that id from every map. No
 * marker state is kept between calls, so each render rebuilds everything from the claims passed
 * in. When no BlueMap API instance is available, both methods return without doing anything.
 */
package codes.castled.gpexpansion.integration.map.bluemap;

import codes.castled.gpexpansion.integration.map.ClaimShape;
import codes.castled.gpexpansion.integration.map.MapColors;
import codes.castled.gpexpansion.integration.map.MapRenderer;

import com.flowpowered.math.vector.Vector2d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * {@link MapRenderer} impl for BlueMap via {@link BlueMapAPI}.
 */
public final class BlueMapMapRenderer implements MapRenderer {

    /**
     * Separator placed between the owner line and each trust line inside a marker label.
     */
    private static final String BR = "<br>";

    /**
     * Key under which the set is stored in each map's marker sets; clear removes the same key, so
     * both methods must use one value.
     */
    private final String markerSetId;
    private final String layerName;
    private final int lineWidth;
    /**
     * A value above 0 replaces the derived fill alpha for every claim; 0 or below falls back to
     * MapColors.deriveFillAlpha.
     */
    private final double fillOpacityOverride;
    private final int mainClaimColor;
    private final int adminClaimColor;
    private final boolean perPlayerColors;
    /**
     * Only consulted for claims that are not shaped 3D; 3D claims are always extruded.
     */
    private final boolean flatViewOnly;
    private final boolean showTrustList;
    /**
     * Y level at which flat ShapeMarkers are drawn when flatViewOnly applies.
     */
    private final int renderHeight;
    private final boolean depthTestEnabled;

    public BlueMapMapRenderer(final String markerSetId, final String layerName,
                              final int lineWidth, final double fillOpacityOverride,
                              final int mainClaimColor, final int adminClaimColor,
                              final boolean flatViewOnly, final boolean showTrustList,
                              final int renderHeight, final boolean depthTestEnabled) {
        // Older signature; perPlayerColors defaults to false here.
        this(markerSetId, layerName, lineWidth, fillOpacityOverride, mainClaimColor, adminClaimColor,
                false, flatViewOnly, showTrustList, renderHeight, depthTestEnabled);
    }

    public BlueMapMapRenderer(final String markerSetId, final String layerName,
                              final int lineWidth, final double fillOpacityOverride,
                              final int mainClaimColor, final int adminClaimColor,
                              final boolean perPlayerColors,
                              final boolean flatViewOnly, final boolean showTrustList,
                              final int renderHeight, final boolean depthTestEnabled) {
        this.markerSetId = markerSetId;
        this.layerName = layerName;
        this.lineWidth = lineWidth;
        this.fillOpacityOverride = fillOpacityOverride;
        this.mainClaimColor = mainClaimColor;
        this.adminClaimColor = adminClaimColor;
        this.perPlayerColors = perPlayerColors;
        this.flatViewOnly = flatViewOnly;
        this.showTrustList = showTrustList;
        this.renderHeight = renderHeight;
        this.depthTestEnabled = depthTestEnabled;
    }

    @Override
    public void renderAll(final Collection<ClaimShape> claims) {
        // getInstance yields an empty Optional when BlueMap has no API instance, and the early
        // return leaves all maps untouched.
        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) return;
        // Built once per call so that the per-map lookup below is a plain map get.
        final Map<String, Set<String>> bukkitNamesById = bukkitWorldNamesById(api);
        for (final BlueMapMap map : api.getMaps()) {
            // Null when no loaded Bukkit world maps to this BlueMap world; every claim is then
            // skipped, but an empty set is still stored and replaces the old markers on that map.
            final Set<String> worldNames = bukkitNamesById.get(map.getWorld().getId());

            // Sorting is taken from the number of sets already on the map at this moment, and that
            // count includes this renderer's own set from a previous call.
            final MarkerSet set = MarkerSet.builder()
                    .label(this.layerName)
                    .toggleable(true)
                    .defaultHidden(false)
                    .sorting(map.getMarkerSets().size())
                    .build();

            for (final ClaimShape claim : claims) {
                // Claims are matched by Bukkit world name, because one BlueMap world id can stand
                // for several Bukkit names.
                if (worldNames == null || !worldNames.contains(claim.worldName())) continue;
                final int lineRgb = MapColors.resolveLineColor(claim, this.mainClaimColor, this.adminClaimColor, this.perPlayerColors);
                final Color lineColor = color(lineRgb, 1.0f);
                // With an override of 0.25, every claim gets fill alpha 0.25 whatever its line
                // colour; with 0 the alpha comes from the line colour.
                final float fillAlpha = this.fillOpacityOverride > 0.0
                        ? (float) this.fillOpacityOverride
                        : (float) MapColors.deriveFillAlpha(lineRgb);
                final Color fillColor = color(MapColors.deriveFillRgb(lineRgb), fillAlpha);

                final Marker marker;
                // 3D claims extrude between minY and maxY. Other claims become a flat shape at
                // renderHeight when flatViewOnly is set, and are extruded otherwise.
                if (claim.isShaped3D()) {
                    marker = ExtrudeMarker.builder()
                            .label(label(claim))
                            .shape(shape(claim), claim.minY(), claim.maxY())
                            .lineColor(lineColor)
                            .lineWidth(this.lineWidth)
                            .fillColor(fillColor)
                            .depthTestEnabled(this.depthTestEnabled)
                            .build();
                } else if (this.flatViewOnly) {
                    marker = ShapeMarker.builder()
                            .label(label(claim))
                            .shape(shape(claim), this.renderHeight)
                            .lineColor(lineColor)
                            .lineWidth(this.lineWidth)
                            .fillColor(fillColor)
                            .depthTestEnabled(this.depthTestEnabled)
                            .build();
                } else {
                    marker = ExtrudeMarker.builder()
                            .label(label(claim))
                            .shape(shape(claim), claim.minY(), claim.maxY())
                            .lineColor(lineColor)
                            .lineWidth(this.lineWidth)
                            .fillColor(fillColor)
                            .depthTestEnabled(this.depthTestEnabled)
                            .build();
                }
                // Markers are keyed by claim id inside this set.
                set.put(claim.claimId(), marker);
            }

            // Storing a whole new set under the same id replaces the previous one, so claims
            // missing from this call disappear without being deleted one by one.
            map.getMarkerSets().put(this.markerSetId, set);
        }
    }

    @Override
    public void clear() {
        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) return;
        for (final BlueMapMap map : api.getMaps()) {
            map.getMarkerSets().remove(this.markerSetId);
        }
    }

    /** BlueMap world id (NOT bukkit world name) -> set of bukkit world names using that world. */
    private static Map<String, Set<String>> bukkitWorldNamesById(final BlueMapAPI api) {
        // Bukkit worlds that BlueMap does not know are skipped. Several Bukkit worlds can resolve
        // to one BlueMap id, so each id holds a set, which keeps insertion order.
        final Map<String, Set<String>> names = new HashMap<>();
        for (final World world : Bukkit.getWorlds()) {
            api.getWorld(world).ifPresent(blueMapWorld ->
                    names.computeIfAbsent(blueMapWorld.getId(), id -> new LinkedHashSet<>())
                            .add(world.getName()));
        }
        return names;
    }

    /** Shape takes 2D (x, z); Y is supplied separately by the marker. */
    private static Shape shape(final ClaimShape claim) {
        // Points are paired by index. The loop length comes from xs, so zs must be at least as
        // long.
        final double[] xs = claim.xs();
        final double[] zs = claim.zs();
        final List<Vector2d> pts = new ArrayList<>(xs.length);
        for (int i = 0; i < xs.length; i++) {
            pts.add(new Vector2d(xs[i], zs[i]));
        }
        return new Shape(pts);
    }

    private String label(final ClaimShape claim) {
        // Owner name is escaped before "'s claim" is appended, for example "Alex's claim".
        final StringBuilder label = new StringBuilder(MapColors.esc(claim.ownerName())).append("'s claim");
        // With the trust list on, four role lines always follow in a fixed order, for example
        // "Alex's claim<br>Managers: -<br>Builders: Sam<br>Containers: -<br>Accessors: -".
        if (this.showTrustList) {
            label.append(BR).append(trustLine("Managers", claim.managers()));
            label.append(BR).append(trustLine("Builders", claim.builders()));
            label.append(BR).append(trustLine("Containers", claim.containers()));
            label.append(BR).append(trustLine("Accessors", claim.accessors()));
        }
        return label.toString();
    }

    private static String trustLine(final String role, final List<String> players) {
        // A null or empty list still yields a line ending in "-", so every role line is always
        // present.
        if (players == null || players.isEmpty()) return MapColors.esc(role) + ": -";
        final StringBuilder line = new StringBuilder(MapColors.esc(role)).append(": ");
        for (int i = 0; i < players.size(); i++) {
            if (i > 0) line.append(", ");
            line.append(MapColors.esc(players.get(i)));
        }
        return line.toString();
    }

    private static Color color(final int rgb, final float alpha) {
        // The value is read as 0xRRGGBB and any higher bits are dropped; 0xFF8800 becomes 255,
        // 136, 0.
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }
}
