// Stand-in for the Bukkit API (org.bukkit.block.sign.SignSide): only what the plug-in calls.
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

/** One side of a sign: four lines of §-formatted text, a dye colour and glowing text. */
public class SignSide {

    private final String[] lines = {"", "", "", ""};
    private DyeColor color = DyeColor.BLACK;
    private boolean glowing;

    public String getLine(int index) {
        return lines[index];
    }

    /** Null is stored as an empty line. */
    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }

    /** A copy of the four lines. */
    public String[] getLines() {
        return lines.clone();
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isGlowingText() {
        return glowing;
    }

    public void setGlowingText(boolean glowing) {
        this.glowing = glowing;
    }

    /** A copy of this side, for block state snapshots. */
    public SignSide copy() {
        SignSide copy = new SignSide();
        System.arraycopy(lines, 0, copy.lines, 0, 4);
        copy.color = color;
        copy.glowing = glowing;
        return copy;
    }
}
