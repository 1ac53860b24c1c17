/*
 * Keeps one Dynmap marker set of area markers, one per claim, updating markers in place between
 * renders rather than rebuilding them. The constructor finds the Dynmap plugin and its marker API,
 * and throws IllegalStateException if either is missing. It then deletes any existing set with
 * MARKER_SET_ID and creates an empty one. renderAll reconciles the claims passed in against
 * markersById, the markers from the previous pass: it reuses or creates a marker per claim,
 * restyles it, and deletes markers whose claims are gone. clear deletes the whole set and forgets
 * the tracked markers.
 */
package codes.castled.gpexpansion.integration.map.dynmap;

import codes.castled.gpexpansion.integration.map.ClaimShape;
import codes.castled.gpexpansion.integration.map.MapColors;
import codes.castled.gpexpansion.integration.map.MapRenderer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

/**
 * Renders claims onto a single Dynmap marker set.
 * One {@link AreaMarker} per claim, reconciled in place where possible.
 */
public final class DynmapMapRenderer implements MapRenderer {

    /**
     * A fixed id shared by every instance, so constructing a new renderer wipes the set of any
     * earlier one.
     */
    public static final String MARKER_SET_ID = "gpexpansion.claims";

    private final DynmapAPI api;
    private final MarkerSet set;
    private final String layerName;
    private final int strokeWeight;
    private final double strokeOpacity;
    /**
     * A value above 0 replaces the derived fill alpha; 0 or below uses MapColors.deriveFillAlpha.
     */
    private final double fillOpacityOverride;
    private final int mainClaimColor;
    private final int adminClaimColor;
    private final boolean perPlayerColors;
    private final boolean showTrustList;
    /**
     * Marker id to marker from the last renderAll. It must mirror the set's contents for reuse and
     * stale deletion to work.
     */
    private final Map<String, AreaMarker> markersById = new HashMap<>();

    public DynmapMapRenderer(final String layerName,
                             final int strokeWeight,
                             final double strokeOpacity,
                             final double fillOpacityOverride,
                             final int mainClaimColor,
                             final int adminClaimColor,
                             final boolean showTrustList) {
        // Older signature; perPlayerColors defaults to false.
        this(layerName, strokeWeight, strokeOpacity, fillOpacityOverride,
                mainClaimColor, adminClaimColor, false, showTrustList);
    }

    public DynmapMapRenderer(final String layerName,
                             final int strokeWeight,
                             final double strokeOpacity,
                             final double fillOpacityOverride,
                             final int mainClaimColor,
                             final int adminClaimColor,
                             final boolean perPlayerColors,
                             final boolean showTrustList) {
        // The plugin is looked up by name, and the cast below requires its main class to implement
        // DynmapAPI.
        final Plugin dynmap = Bukkit.getPluginManager().getPlugin("dynmap");
        if (dynmap == null || !dynmap.isEnabled()) {
            throw new IllegalStateException("Dynmap is not present or is not enabled");
        }
        this.api = (DynmapAPI) dynmap;
        this.layerName = layerName;
        this.strokeWeight = strokeWeight;
        this.strokeOpacity = strokeOpacity;
        this.fillOpacityOverride = fillOpacityOverride;
        this.mainClaimColor = mainClaimColor;
        this.adminClaimColor = adminClaimColor;
        this.perPlayerColors = perPlayerColors;
        this.showTrustList = showTrustList;

        final MarkerAPI markerApi = api.getMarkerAPI();
        if (markerApi == null) {
            throw new IllegalStateException("Dynmap marker API unavailable");
        }
        // Dropping the old set first means markers from an earlier instance cannot linger. The new
        // set starts empty, matching the empty markersById.
        MarkerSet existing = markerApi.getMarkerSet(MARKER_SET_ID);
        if (existing != null) existing.deleteMarkerSet();
        // The null argument leaves the icon list unset, and false makes the set non-persistent.
        this.set = markerApi.createMarkerSet(MARKER_SET_ID, layerName, null, false);
        if (this.set == null) {
            throw new IllegalStateException("Unable to create Dynmap marker set " + MARKER_SET_ID);
        }
        this.set.setMarkerSetLabel(layerName);
    }

    @Override
    public void renderAll(final Collection<ClaimShape> claims) {
        // Reconcile: mutate existing marker in place when possible
        Map<String, AreaMarker> next = new HashMap<>();
        for (ClaimShape claim : claims) {
            // Ids are sanitised, so lookups in markersById and in the set both use the sanitised
            // form.
            String markerId = markerId(claim.claimId());
            // Removing from markersById leaves only markers not re-rendered in this pass, which the
            // cleanup loop then deletes.
            AreaMarker marker = markersById.remove(markerId);
            if (marker == null) {
                // New markers take the owner name as a plain-text label. When creation returns
                // null the claim is skipped and left out of next, so it is retried on the next
                // render.
                marker = this.set.createAreaMarker(markerId, claim.ownerName(), false,
                        claim.worldName(), claim.xs(), claim.zs(), false);
                if (marker == null) continue; // creation failed
            } else {
                marker.setCornerLocations(claim.xs(), claim.zs());
                marker.setLabel(claim.ownerName());
            }
            if (claim.isShaped3D()) {
                // Dynmap takes the top Y first, and the +1 covers the full height of the top
                // block; minY 60 and maxY 70 give a range of 71 down to 60.
                marker.setRangeY(claim.maxY() + 1.0, claim.minY());
            }
            final int lineRgb = MapColors.resolveLineColor(claim, this.mainClaimColor, this.adminClaimColor, this.perPlayerColors);
            final double fillAlpha = this.fillOpacityOverride > 0.0
                    ? this.fillOpacityOverride
                    : MapColors.deriveFillAlpha(lineRgb);
            // Line opacity is the same for all claims, while fill alpha and colour come from each
            // claim's line colour.
            marker.setLineStyle(this.strokeWeight, this.strokeOpacity, lineRgb);
            marker.setFillStyle(fillAlpha, MapColors.deriveFillRgb(lineRgb));
            // The description is the HTML info window built below.
            marker.setDescription(infoWindow(claim));
            next.put(markerId, marker);
        }
        // Anything left held a marker but was not re-rendered — delete leftovers
        for (AreaMarker stale : markersById.values()) {
            // Failures are swallowed so one bad marker cannot stop the remaining deletions or the
            // swap into markersById.
            try {
                stale.deleteMarker();
            } catch (RuntimeException ignored) {
                // best effort
            }
        }
        // markersById now holds exactly the markers placed in this pass.
        markersById.clear();
        markersById.putAll(next);
    }

    @Override
    public void clear() {
        try {
            // Deleting the set also removes every marker in it, so markers need not be deleted one
            // by one.
            this.set.deleteMarkerSet();
        } catch (RuntimeException ignored) {
            // best effort
        }
        markersById.clear();
    }

    /** Replaces every character outside [A-Za-z0-9_\-.] with an underscore. */
    private static String markerId(final String claimId) {
        // For example, claim id "12 3/a" becomes "gpexpansion_12_3_a".
        return "gpexpansion_" + claimId.replaceAll("[^A-Za-z0-9_\\-.]", "_");
    }

    private String infoWindow(final ClaimShape claim) {
        // Layout is a bold owner name, optional trust rows and a grey footer.
        StringBuilder html = new StringBuilder()
                .append("<div class=\"infowindow\"><span style=\"font-weight:bold;\">")
                .append(MapColors.esc(claim.ownerName()))
                .append("</span><br/>");
        if (this.showTrustList) {
            appendTrustRow(html, "Managers", claim.managers());
            appendTrustRow(html, "Builders", claim.builders());
            appendTrustRow(html, "Containers", claim.containers());
            appendTrustRow(html, "Accessors", claim.accessors());
        }
        html.append("<span style=\"color:#888;\">GriefPrevention</span></div>");
        return html.toString();
    }

    private static void appendTrustRow(final StringBuilder html, final String role, final List<String> players) {
        // Unlike the BlueMap label, an empty role is left out entirely rather than shown as "-".
        if (players == null || players.isEmpty()) return;
        html.append("<b>").append(MapColors.esc(role)).append(":</b> ");
        for (int i = 0; i < players.size(); i++) {
            if (i > 0) html.append(", ");
            html.append(MapColors.esc(players.get(i)));
        }
        html.append("<br/>");
    }
}
