// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.BlueMapWorld): only what the plug-in calls.
package de.bluecolored.bluemap.api;

/** A world as BlueMap knows it. */
public interface BlueMapWorld {

    /** BlueMap's id of the world (not the server's world name). */
    String getId();
}
