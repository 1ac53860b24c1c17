/*
 * open saves the state of the block one below world height in the player's column, places a sign
 * there with the initial text, a pointer and a hint, records a session and opens the sign editor.
 * onSignChange recognises the session by block, cancels the edit, puts the old block back and runs
 * the callback through SchedulerAdapter for that player. Each player has at most one session: a
 * new open first restores the previous block, and quitting restores it as well.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.util.Mini;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Asks a player for one line of text in a sign editor. A sign is put at the top of the world above
 * the player and opened for them; what they write on its first line is the input, and a blank line
 * cancels. The block there is put back when they are done or leave.
 */
public final class SignInputGUI implements Listener {

    /**
     * The replaced field is the block's state captured before the sign was placed, and onCancel
     * may be null.
     */
    private record Session(GPExpansionPlugin plugin, Block block, BlockState replaced, Consumer<String> onSubmit,
                           Runnable onCancel) {
    }

    /**
     * Static, so every listener instance and every open call share the same sessions.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Asks for a market search. */
    public static void openSearch(GPExpansionPlugin plugin, Player player, Consumer<String> onSubmit,
                                  Runnable onCancel) {
        open(plugin, player, "", plugin.getMessages().getRaw("sign-input.search"), onSubmit, onCancel);
    }

    /** Asks for an amount, starting from {@code initial}, with the hint below the input line. */
    public static void openAmount(GPExpansionPlugin plugin, Player player, String initial, String hint,
                                  Consumer<String> onSubmit, Runnable onCancel) {
        open(plugin, player, initial, hint, onSubmit, onCancel);
    }

    private static void open(GPExpansionPlugin plugin, Player player, String initial, String hint,
                             Consumer<String> onSubmit, Runnable onCancel) {
        // Restores the block of an unfinished earlier session; that session's callbacks never run.
        restore(SESSIONS.remove(player.getUniqueId()));
        Location at = player.getLocation();
        // maxHeight - 1 is the topmost block in the world, in the player's own column.
        Block block = at.getWorld().getBlockAt(at.getBlockX(), at.getWorld().getMaxHeight() - 1, at.getBlockZ());
        // The state is captured before setType, so restoring it brings back the original block.
        BlockState replaced = block.getState();
        block.setType(Material.OAK_SIGN);
        Sign sign = (Sign) block.getState();
        SignSide front = sign.getSide(Side.FRONT);
        front.setLine(0, initial);
        Mini.signLine(front, 1, plugin.getMessages().get("sign-input.pointer"));
        // A hint too long for one sign line goes on two.
        int cut = hint.length() > 15 ? hint.lastIndexOf(' ', 15) : -1;
        Mini.signLine(front, 2, Mini.fromLegacyAmpersand(cut > 0 ? hint.substring(0, cut) : hint));
        Mini.signLine(front, 3, Mini.fromLegacyAmpersand(cut > 0 ? hint.substring(cut + 1) : ""));
        // A forced update without physics writes the sign even though the block was just changed.
        sign.update(true, false);
        // The session is stored before the editor opens, so the change event can always find it.
        SESSIONS.put(player.getUniqueId(), new Session(plugin, block, replaced, onSubmit, onCancel));
        player.openSign(sign);
    }

    private static void restore(Session session) {
        if (session != null) session.replaced().update(true, false);
    }

    /** The player wrote the input sign: the change is cancelled, the block put back, the input handed on. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Session session = SESSIONS.get(player.getUniqueId());
        // Edits of other signs, or by players without a session, pass through untouched.
        if (session == null || !session.block().equals(event.getBlock())) return;
        SESSIONS.remove(player.getUniqueId());
        // Cancelling keeps the typed text from being applied, and the original block is then put
        // back.
        event.setCancelled(true);
        restore(session);
        // Only the first line counts, as plain trimmed text, so a line of spaces is treated as
        // blank and cancels.
        String input = Mini.plain(Mini.eventLine(event, 0)).trim();
        SchedulerAdapter.runEntity(session.plugin(), player, () -> {
            if (!input.isEmpty()) {
                session.onSubmit().accept(input);
            } else if (session.onCancel() != null) {
                session.onCancel().run();
            }
        }, null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting puts the block back and drops the callbacks.
        restore(SESSIONS.remove(event.getPlayer().getUniqueId()));
    }
}
