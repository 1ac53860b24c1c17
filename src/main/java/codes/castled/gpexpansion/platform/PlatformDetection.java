/*
 * Works out which server software is running by probing for classes that only Paper or Folia
 * carry. It does this once and caches the answer for the rest of the run.
 */
package codes.castled.gpexpansion.platform;

import org.bukkit.Bukkit;

/**
 * Tells which server software runs the plug-in, from the classes the server holds.
 */
public final class PlatformDetection {

    public enum Platform { SPIGOT, PAPER, FOLIA }

    private static volatile Platform platform;

    private PlatformDetection() {
    }

    /** Whether the server's class loader knows the class; the class is not initialized. */
    public static boolean classExists(String className) {
        try {
            // Passing false skips static initializers, so the probe runs no server code; the
            // Bukkit class loader sees the server's classes.
            Class.forName(className, false, Bukkit.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Folia and Paper are recognised by their own classes; anything else counts as Spigot. */
    public static Platform getPlatform() {
        if (platform == null) {
            // Folia is tested first, so a server holding both classes counts as Folia. Two threads
            // racing here compute the same answer, so the second write changes nothing.
            platform = classExists("io.papermc.paper.threadedregions.RegionizedServer") ? Platform.FOLIA
                    : classExists("io.papermc.paper.configuration.Configuration") ? Platform.PAPER
                    : Platform.SPIGOT;
        }
        return platform;
    }
}
