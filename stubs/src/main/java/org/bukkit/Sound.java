// Stand-in for the Bukkit API (org.bukkit.Sound): only the sounds the plug-in plays.
package org.bukkit;

/** Sounds a player can be played; the stand-in server plays none of them. */
public enum Sound {
    /**
     * Bukkit defines many more sounds than this one.
     */
    UI_BUTTON_CLICK
}
