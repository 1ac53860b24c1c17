// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.BlueMapAPI): only what the plug-in calls.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.Optional;

/** BlueMap's entry point, there while BlueMap runs. */
public abstract class BlueMapAPI {

    private static volatile BlueMapAPI instance;

    /** The running API, or empty while BlueMap is not loaded. */
    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Stand-in: the BlueMap plug-in sets its API when it enables and null when it disables. */
    public static void registerInstance(BlueMapAPI api) {
        instance = api;
    }

    public abstract Collection<BlueMapMap> getMaps();

    /** The BlueMap world of a server world (a Bukkit {@code World}), or empty. */
    public abstract Optional<BlueMapWorld> getWorld(Object world);
}
