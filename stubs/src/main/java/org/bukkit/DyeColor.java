// Stand-in for the Bukkit API (org.bukkit.DyeColor): only what the plug-in calls.
package org.bukkit;

/** The sixteen dye colours (sign text colour). */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED,
    BLACK
}
