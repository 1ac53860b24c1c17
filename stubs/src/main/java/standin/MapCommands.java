// Stand-in server console commands (not part of the Bukkit API) for the Dynmap and BlueMap stand-ins.
package standin;

import de.bluecolored.bluemap.bukkit.BlueMapPlugin;

import org.bukkit.plugin.Plugin;
import org.dynmap.bukkit.DynmapPlugin;

/** {@code enable dynmap|BlueMap} enables a map stand-in; {@code markers} lists what the map plug-ins show. */
final class MapCommands {

    private MapCommands() {
    }

    static void registerAll() {
        Console.register("enable", "enable <dynmap|BlueMap> - enables the Dynmap or BlueMap stand-in plug-in",
                (c, a) -> {
                    String name = c.arg(a, 0, "dynmap|BlueMap");
                    boolean dynmap = name.equalsIgnoreCase("dynmap");
                    if (!dynmap && !name.equalsIgnoreCase("BlueMap")) {
                        throw new IllegalArgumentException("Unknown map plug-in " + name);
                    }
                    if (c.getServer().getPluginManager().getPlugin(dynmap ? "dynmap" : "BlueMap") != null) {
                        throw new IllegalArgumentException(name + " is already there");
                    }
                    if (dynmap) {
                        c.getServer().enableStandIn(DynmapPlugin.class, "dynmap");
                    } else {
                        c.getServer().enableStandIn(BlueMapPlugin.class, "BlueMap");
                    }
                });
        Console.register("markers", "markers - lists the map plug-ins' markers: id, label, corners, colours,"
                + " description", (c, a) -> {
                    for (Plugin plugin : c.getServer().getPluginManager().getPlugins()) {
                        if (plugin instanceof DynmapPlugin dynmap && dynmap.isEnabled()) {
                            dynmap.describeMarkers().forEach(c::println);
                        } else if (plugin instanceof BlueMapPlugin blueMap && blueMap.isEnabled()) {
                            blueMap.describeMarkers().forEach(c::println);
                        }
                    }
                });
    }
}
