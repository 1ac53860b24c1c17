// Stand-in for the Bukkit API (org.bukkit.TreeType): only what the plug-in calls.
package org.bukkit;

/** Kinds of trees and huge mushrooms that can grow. */
public enum TreeType {
    TREE, BIG_TREE, REDWOOD, TALL_REDWOOD, BIRCH, JUNGLE, SMALL_JUNGLE, COCOA_TREE, JUNGLE_BUSH, RED_MUSHROOM,
    BROWN_MUSHROOM, SWAMP, ACACIA, DARK_OAK, MEGA_REDWOOD, TALL_BIRCH, CHORUS_PLANT, CRIMSON_FUNGUS, WARPED_FUNGUS,
    AZALEA, MANGROVE, TALL_MANGROVE, CHERRY, PALE_OAK
}
