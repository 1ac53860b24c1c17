// Stand-in for the Bukkit API (org.bukkit.block.Sign): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A snapshot of a sign: both sides and the wax, written back by update(). */
public class Sign extends TileState {

    private final SignSide front;
    private final SignSide back;
    private boolean waxed;

    Sign(Block block) {
        super(block);
        this.front = block.front != null ? block.front.copy() : new SignSide();
        this.back = block.back != null ? block.back.copy() : new SignSide();
        this.waxed = block.waxed;
    }

    public SignSide getSide(Side side) {
        return side == Side.FRONT ? front : back;
    }

    /** A front line. */
    public String getLine(int index) {
        return front.getLine(index);
    }

    /** Sets a front line. */
    public void setLine(int index, String line) {
        front.setLine(index, line);
    }

    /** The front lines. */
    public String[] getLines() {
        return front.getLines();
    }

    public boolean isWaxed() {
        return waxed;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }

    @Override
    void applyTo(Block target) {
        super.applyTo(target);
        target.front = front.copy();
        target.back = back.copy();
        target.waxed = waxed;
    }
}
