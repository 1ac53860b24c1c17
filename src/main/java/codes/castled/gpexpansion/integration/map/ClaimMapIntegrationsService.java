/*
 * Publishes claim boundaries to Dynmap and BlueMap map renderers. start() binds whichever
 * renderers are configured and whose plugins are already enabled, registers LazyPluginHook if none
 * could be bound yet, and schedules syncOnce on a repeating global task. Each sync pass re-runs
 * hookRenderers, turns every claim from GPBridge into a ClaimShape through toShape, and hands one
 * shared list to each bound renderer. The renderer fields are shared state: hookRenderers from the
 * task or the listener fills them, and stop() clears them, so a later start() rebuilds them from
 * current config.
 */
package codes.castled.gpexpansion.integration.map;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Orchestrates GP claim boundaries on world maps: lazily hooks Dynmap/BlueMap by reflection
 * when enabled and the plugin is present, extracts per-claim shape/owner/trust data from GP
 * via GPBridge, and pushes the rendered set to the active renderer(s) on a repeating global task.
 */
public class ClaimMapIntegrationsService {

    /**
     * Renderer classes are named only as strings so Class.forName loads them at hook time; a
     * renamed or moved renderer class must be updated here or hooking fails with a logged warning.
     */
    private static final String DYNMAP_RENDERER =
            "codes.castled.gpexpansion.integration.map.dynmap.DynmapMapRenderer";
    private static final String BLUEMAP_RENDERER =
            "codes.castled.gpexpansion.integration.map.bluemap.BlueMapMapRenderer";

    /**
     * Matched exactly, case included, against Bukkit plugin names by getPlugin and by
     * LazyPluginHook.
     */
    private static final String DYNMAP_PLUGIN_NAME = "dynmap";
    private static final String BLUEMAP_PLUGIN_NAME = "BlueMap";

    private final GPExpansionPlugin plugin;
    private final GPBridge bridge;

    /**
     * Null until hookRenderers binds it and again after stop(); a non-null renderer receives
     * renderAll on every sync pass.
     */
    private MapRenderer dynmapRenderer;
    private MapRenderer bluemapRenderer;
    /**
     * Stays null when start() returns early because neither integration is enabled.
     */
    private TaskHandle taskHandle;
    /**
     * Created once so the instance registered in start() is the same one stop() unregisters.
     */
    private final LazyPluginHook hook;

    public ClaimMapIntegrationsService(GPExpansionPlugin plugin) {
        this.plugin = plugin;
        this.bridge = new GPBridge();
        this.hook = new LazyPluginHook();
    }

    public void start() {
        boolean wantDynmap = plugin.getConfigManager().isDynmapIntegrationEnabled();
        boolean wantBlueMap = plugin.getConfigManager().isBlueMapIntegrationEnabled();

        // Hooking first lets an already-enabled map plugin bind before deciding whether the
        // late-enable listener is needed.
        hookRenderers();

        if (dynmapRenderer == null && bluemapRenderer == null) {
            // With both integrations disabled nothing is scheduled, so no sync task ever runs.
            if (!wantDynmap && !wantBlueMap) return;

            // The task is still scheduled below, so a late plugin can be bound either by this
            // listener or by the next sync pass.
            Bukkit.getPluginManager().registerEvents(this.hook, plugin);
            plugin.debug("Map integrations: no map plugin enabled; waiting for Dynmap/BlueMap");
        }

        // The Dynmap interval wins whenever Dynmap is enabled, even if only BlueMap ends up bound;
        // the BlueMap interval applies only when Dynmap is disabled.
        long intervalSeconds = wantDynmap
                ? plugin.getConfigManager().getDynmapUpdateIntervalSeconds()
                : plugin.getConfigManager().getBlueMapUpdateIntervalSeconds();
        // Converts seconds to server ticks at 20 per second with a one-second floor: 30 gives 600
        // ticks, while 0 or a negative value gives 20.
        long ticks = Math.max(20L, intervalSeconds * 20L);

        // The first pass runs after a 120-tick delay, then repeats every computed interval.
        this.taskHandle = SchedulerAdapter.runRepeatingGlobal(plugin, this::syncOnce, 120L, ticks);
    }

    /**
     * One sync pass: snapshot all claims as {@link ClaimShape}s and broadcast to whichever
     * renderers are currently bound. If a renderer isn't bound yet (e.g. its plugin enabled
     * late), attempts to hook it on the fly before rendering.
     */
    private void syncOnce() {
        try {
            // Re-hooking on each pass retries renderers whose plugin enabled late or whose earlier
            // creation failed; the null checks make it cheap once both are bound.
            hookRenderers();

            if (dynmapRenderer == null && bluemapRenderer == null) return;

            FileConfiguration cfg = plugin.getConfig();
            // Trust data is collected if either key is true, and both default to true, so a
            // missing key turns it on even when the other map disables it.
            boolean showTrustList = cfg.getBoolean("integrations.dynmap.show-trust-list", true)
                    || cfg.getBoolean("integrations.bluemap.show-trust-list", true);

            // One list is built per pass and the same list goes to both renderers.
            List<ClaimShape> shapes = new ArrayList<>();
            for (Object claim : bridge.getAllClaimsIncludingChildren()) {
                ClaimShape shape = toShape(claim, showTrustList);
                if (shape != null) shapes.add(shape);
            }

            if (dynmapRenderer != null) {
                // Each renderer has its own try so a failure in one still lets the other render.
                try {
                    dynmapRenderer.renderAll(shapes);
                } catch (Throwable t) {
                    plugin.getLogger().warning("Dynmap render failed: " + t.getMessage());
                }
            }
            if (bluemapRenderer != null) {
                try {
                    bluemapRenderer.renderAll(shapes);
                } catch (Throwable t) {
                    plugin.getLogger().warning("BlueMap render failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            // Catching Throwable here keeps an error in one pass from escaping into the repeating
            // task.
            plugin.getLogger().warning("Map integration sync failed: " + t.getMessage());
        }
    }

    /**
     * Converts a single GP claim into the renderer-neutral {@link ClaimShape}, or {@code null}
     * if the claim can't be mapped (missing outline/id/world). Trust levels are decoded only
     * when {@code showTrustList} is set.
     */
    private ClaimShape toShape(Object claim, boolean showTrustList) {
        try {
            // outline[0] and outline[1] become the two coordinate arrays of the ClaimShape; a null
            // outline drops the claim.
            double[][] outline = bridge.getClaimOutline(claim);
            if (outline == null) return null;

            // A blank id or world also drops the claim; the id is the key for the stored waypoint
            // colour below.
            String id = bridge.getClaimId(claim).orElse(null);
            if (id == null || id.isBlank()) return null;

            String world = bridge.getClaimWorld(claim).orElse(null);
            if (world == null || world.isBlank()) return null;

            boolean isAdmin = bridge.isAdminClaim(claim);
            // Admin claims show the GP message text, or "an administrator" if that message is
            // unavailable.
            String ownerName = isAdmin
                    ? bridge.getGPMessageOr("OwnerNameForAdminClaims", "an administrator")
                    : bridge.getClaimOwnerName(claim);

            // -1 marks "no custom colour"; it stays -1 when nothing is stored or the stored string
            // fails to parse.
            int markerColor = -1;
            String storedColor = plugin.getClaimDataStore().getWaypointColor(id).orElse(null);
            if (storedColor != null) {
                Integer rgb = MapColors.parseRgb(storedColor);
                if (rgb != null) markerColor = rgb;
            }

            if (showTrustList) {
                List<String> managers = new ArrayList<>();
                List<String> builders = new ArrayList<>();
                List<String> containers = new ArrayList<>();
                List<String> accessors = new ArrayList<>();

                // A player is added to every list whose level they hold, so one with MANAGE and
                // BUILD appears among both managers and builders.
                for (Map.Entry<UUID, EnumSet<GPBridge.TrustLevel>> entry : bridge.getTrustedPlayers(claim).entrySet()) {
                    String name = trustedPlayerName(entry.getKey());
                    EnumSet<GPBridge.TrustLevel> levels = entry.getValue();

                    if (levels.contains(GPBridge.TrustLevel.MANAGE)) managers.add(name);
                    if (levels.contains(GPBridge.TrustLevel.BUILD)) builders.add(name);
                    if (levels.contains(GPBridge.TrustLevel.CONTAINERS)) containers.add(name);
                    if (levels.contains(GPBridge.TrustLevel.ACCESS)) accessors.add(name);
                }

                return new ClaimShape(id, world, ownerName, isAdmin,
                        outline[0], outline[1],
                        bridge.getClaimMinY(claim), bridge.getClaimMaxY(claim),
                        markerColor,
                        managers, builders, containers, accessors
                );
            }

            // With trust lists off, all four lists are empty immutable lists rather than null.
            return new ClaimShape(id, world, ownerName, isAdmin,
                    outline[0], outline[1],
                    bridge.getClaimMinY(claim), bridge.getClaimMaxY(claim),
                    markerColor,
                    java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.List.of()
            );
        } catch (Throwable t) {
            // Any failure while reading one claim drops only that claim, and the warning appears
            // only in debug mode.
            if (GPBridge.isDebug()) {
                plugin.getLogger().warning("Skipping claim for map render: " + t.getMessage());
            }
            return null;
        }
    }

    /**
     * Resolves a trusted UUID to a display name using the cached {@code OfflinePlayer} entry.
     * Falls back to "&lt;UnknownPlayerName&gt; (uuid)" when no name is known.
     */
    private String trustedPlayerName(java.util.UUID uuid) {
        // Uses the name Bukkit has for the UUID; a null or blank name falls back to the GP
        // unknown-player text plus the UUID, for example "someone (<uuid>)".
        String cached = Bukkit.getOfflinePlayer(uuid).getName();
        if (cached != null && !cached.isBlank()) return cached;
        return bridge.getGPMessageOr("UnknownPlayerName", "someone") + " (" + uuid + ")";
    }

    /**
     * Returns the parsed RGB value, or the fallback when parseRgb returns null.
     */
    private static int colorOr(String value, int fallback) {
        Integer parsed = MapColors.parseRgb(value);
        return parsed != null ? parsed : fallback;
    }

    /**
     * Returns {@code true} if per-player coloring should be used for the main claim.
     * Looks at both {@code integrations.colors.per-player} (boolean) and
     * {@code integrations.colors.main-claim} (hash mode string).
     */
    private static boolean isPerPlayerColorsEnabled(FileConfiguration cfg) {
        // The boolean key wins outright; otherwise main-claim is trimmed and lower-cased, so "
        // Owner-Hash " counts as per-player mode.
        if (cfg.getBoolean("integrations.colors.per-player", false)) return true;
        String main = cfg.getString("integrations.colors.main-claim", "");
        // Guards against a null read despite the default.
        if (main == null) return false;
        String normalized = main.trim().toLowerCase(Locale.ROOT);
        // When main-claim holds a mode word that parseRgb rejects, colorOr in the create methods
        // falls back to the default main colour.
        return normalized.equals("player-hash") || normalized.equals("owner-hash") || normalized.equals("per-player");
    }

    /**
     * Creates any missing renderer per current config + plugin availability. Called at start,
     * before every sync pass, and on a {@link PluginEnableEvent} for a configured map plugin.
     */
    private void hookRenderers() {
        // A renderer is created only while its field is null, its integration is enabled and its
        // plugin is enabled; a failed attempt leaves the field null, so the next call retries and
        // warns again.
        if (this.dynmapRenderer == null && plugin.getConfigManager().isDynmapIntegrationEnabled() && isEnabled(DYNMAP_PLUGIN_NAME)) {
            try {
                this.dynmapRenderer = createDynmapRenderer();
                plugin.getLogger().info("Hooked Dynmap claim boundaries");
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to enable Dynmap integration: " + t.getMessage());
            }
        }

        if (this.bluemapRenderer == null && plugin.getConfigManager().isBlueMapIntegrationEnabled() && isEnabled(BLUEMAP_PLUGIN_NAME)) {
            try {
                this.bluemapRenderer = createBlueMapRenderer();
                plugin.getLogger().info("Hooked BlueMap claim boundaries");
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to enable BlueMap integration: " + t.getMessage());
            }
        }
    }

    /**
     * Reflectively constructs the Dynmap renderer so no Dynmap-dependent class is referenced
     * directly from here.
     */
    private MapRenderer createDynmapRenderer() throws Exception {
        // Throws if the class is absent; hookRenderers catches it and logs a warning.
        Class<?> clazz = Class.forName(DYNMAP_RENDERER);
        FileConfiguration cfg = plugin.getConfig();
        String layerName = cfg.getString("integrations.dynmap.layer-name", "GriefPrevention");
        int strokeWeight = cfg.getInt("integrations.dynmap.colors.stroke-weight", 3);
        double strokeOpacity = cfg.getDouble("integrations.dynmap.colors.stroke-opacity", 1.0);
        double fillOpacity = cfg.getDouble("integrations.dynmap.colors.fill-opacity", 0.0);
        boolean showTrustList = cfg.getBoolean("integrations.dynmap.show-trust-list", true);

        int mainClaimColor = colorOr(cfg.getString("integrations.colors.main-claim", "#FFD700"), 0xFFD700);
        int adminClaimColor = colorOr(cfg.getString("integrations.colors.admin-claim", "#FF8C00"), 0xFF8C00);
        boolean perPlayerColors = isPerPlayerColorsEnabled(cfg);

        // The parameter types and argument order must match the Dynmap renderer constructor
        // exactly, otherwise getConstructor throws and hooking fails with a warning.
        return (MapRenderer) clazz
                .getConstructor(String.class, int.class, double.class, double.class, int.class, int.class, boolean.class, boolean.class)
                .newInstance(layerName, strokeWeight, strokeOpacity, fillOpacity, mainClaimColor, adminClaimColor, perPlayerColors, showTrustList);
    }

    /**
     * Reflectively constructs the BlueMap renderer for the same reason as
     * {@link #createDynmapRenderer()}.
     */
    private MapRenderer createBlueMapRenderer() throws Exception {
        Class<?> clazz = Class.forName(BLUEMAP_RENDERER);
        FileConfiguration cfg = plugin.getConfig();
        String markerSetId = cfg.getString("integrations.bluemap.marker-set-id", "gpexpansion.claims");
        String layerName = cfg.getString("integrations.bluemap.layer-name", "GriefPrevention");
        int lineWidth = cfg.getInt("integrations.bluemap.colors.line-width", 2);
        double fillOpacity = cfg.getDouble("integrations.bluemap.colors.fill-opacity", 0.0);

        // These BlueMap-only settings have no Dynmap counterpart; render-height defaults to 63.
        boolean flatViewOnly = cfg.getBoolean("integrations.bluemap.flat-view-only", true);
        boolean showTrustList = cfg.getBoolean("integrations.bluemap.show-trust-list", true);
        int renderHeight = cfg.getInt("integrations.bluemap.render-height", 63);
        boolean depthTest = cfg.getBoolean("integrations.bluemap.depth-test", false);

        int mainClaimColor = colorOr(cfg.getString("integrations.colors.main-claim", "#FFD700"), 0xFFD700);
        int adminClaimColor = colorOr(cfg.getString("integrations.colors.admin-claim", "#FF8C00"), 0xFF8C00);
        boolean perPlayerColors = isPerPlayerColorsEnabled(cfg);

        // Eleven arguments in a fixed order; reordering either side breaks the reflective lookup
        // the same way as for Dynmap.
        return (MapRenderer) clazz
                .getConstructor(String.class, String.class, int.class, double.class, int.class, int.class, boolean.class, boolean.class, boolean.class, int.class, boolean.class)
                .newInstance(markerSetId, layerName, lineWidth, fillOpacity, mainClaimColor, adminClaimColor, perPlayerColors, flatViewOnly, showTrustList, renderHeight, depthTest);
    }

    /**
     * Checks whether another plugin (Dynmap/BlueMap) is loaded AND enabled. Used as the
     * trigger condition for {@link #hookRenderers()}.
     */
    private static boolean isEnabled(String pluginName) {
        Plugin p = Bukkit.getPluginManager().getPlugin(pluginName);
        // A plugin that is loaded but not yet enabled counts as unavailable, so hooking waits for
        // it.
        return p != null && p.isEnabled();
    }

    /**
     * Listener registered only when a configured map plugin wasn't enabled at startup. Hooks
     * the matching renderer the moment that plugin enables.
     */
    private final class LazyPluginHook implements Listener {
        @EventHandler
        public void onPluginEnable(PluginEnableEvent event) {
            String name = event.getPlugin().getName();
            // Only a map plugin whose integration is enabled triggers a hook attempt;
            // hookRenderers re-checks everything itself.
            if ((DYNMAP_PLUGIN_NAME.equals(name) && plugin.getConfigManager().isDynmapIntegrationEnabled())
                    || (BLUEMAP_PLUGIN_NAME.equals(name) && plugin.getConfigManager().isBlueMapIntegrationEnabled())) {
                hookRenderers();
            }
        }
    }

    public void stop() {
        // Unregistering first stops a plugin-enable event from re-creating a renderer during
        // shutdown.
        HandlerList.unregisterAll(this.hook);

        if (this.taskHandle != null) {
            // Nulling the handle lets stop() be called again without cancelling twice.
            this.taskHandle.cancel();
            this.taskHandle = null;
        }
        if (this.dynmapRenderer != null) {
            // Errors from clear are ignored so the rest of shutdown still runs; nulling the field
            // makes a later start() build a fresh renderer.
            try { this.dynmapRenderer.clear(); } catch (Throwable ignored) {}
            this.dynmapRenderer = null;
        }
        if (this.bluemapRenderer != null) {
            try { this.bluemapRenderer.clear(); } catch (Throwable ignored) {}
            this.bluemapRenderer = null;
        }
    }
}
