// Stand-in for the Bukkit API (org.bukkit.event.block.SignChangeEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player finished editing a sign side; unless cancelled, the event's lines are written to it. */
public class SignChangeEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final String[] lines;
    private final Side side;
    private boolean cancelled;

    public SignChangeEvent(Block theBlock, Player thePlayer, String[] theLines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = theLines;
        this.side = side;
    }

    public Player getPlayer() {
        return player;
    }

    /** The four lines; changes to the array are written to the sign. */
    public String[] getLines() {
        return lines;
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public Side getSide() {
        return side;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
