// Stand-in for the Bukkit API (org.bukkit.block.sign.Side): only what the plug-in calls.
package org.bukkit.block.sign;

/** The two sides of a sign. */
public enum Side {
    FRONT, BACK
}
