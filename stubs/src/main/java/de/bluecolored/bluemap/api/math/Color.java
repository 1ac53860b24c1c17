// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.math.Color): only what the plug-in calls.
package de.bluecolored.bluemap.api.math;

/** A colour with opacity; prints as "#RRGGBB @alpha". */
public class Color {

    private final int r;
    private final int g;
    private final int b;
    private final float alpha;

    /** Channels 0..255, alpha 0..1. */
    public Color(int r, int g, int b, float alpha) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        return String.format("#%02X%02X%02X @%.2f", r, g, b, alpha);
    }
}
