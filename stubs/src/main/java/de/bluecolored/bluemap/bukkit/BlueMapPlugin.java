// Stand-in for BlueMap (the "BlueMap" plug-in): one map per server world, marker sets kept in memory.
package de.bluecolored.bluemap.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The BlueMap plug-in: on enable it makes a map for each server world (map id: the world's name,
 * BlueMap world id: its UID) and registers the API; the console's {@code markers} command prints
 * {@link #describeMarkers()}.
 */
public class BlueMapPlugin extends JavaPlugin {

    /** Records name their accessors, so these implement the interfaces' getters. */
    private record MapWorld(String getId) implements BlueMapWorld {
    }

    private record WorldMap(String getId, BlueMapWorld getWorld, Map<String, MarkerSet> getMarkerSets)
            implements BlueMapMap {
    }

    /** Server world name to its map. */
    private final Map<String, BlueMapMap> maps = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        for (World world : Bukkit.getWorlds()) {
            maps.put(world.getName(), new WorldMap(world.getName(), new MapWorld(world.getUID().toString()),
                    new ConcurrentHashMap<>()));
        }
        BlueMapAPI.registerInstance(new BlueMapAPI() {
            @Override
            public Collection<BlueMapMap> getMaps() {
                return maps.values();
            }

            @Override
            public Optional<BlueMapWorld> getWorld(Object world) {
                // Only a Bukkit World finds a map here, and any other object gives empty. BlueMap
                // itself also accepts other forms, such as a world name or id.
                BlueMapMap map = world instanceof World w ? maps.get(w.getName()) : null;
                return Optional.ofNullable(map == null ? null : map.getWorld());
            }
        });
    }

    @Override
    public void onDisable() {
        BlueMapAPI.registerInstance(null);
    }

    /** One line per map and marker set, then one per marker: id, kind, label, corners, heights, colours. */
    public List<String> describeMarkers() {
        List<String> lines = new ArrayList<>();
        for (BlueMapMap map : maps.values()) {
            map.getMarkerSets().forEach((id, set) -> {
                lines.add("[BlueMap] map " + map.getId() + " set " + id + " " + set + ": "
                        + set.getMarkers().size() + " marker(s)");
                set.getMarkers().forEach((key, marker) -> lines.add("  " + key + " " + marker));
            });
        }
        return lines;
    }
}
