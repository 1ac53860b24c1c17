/*
 * Walks a player through making a market sign in chat. start opens a session, and processInput
 * stores each answer and asks the next question until the chosen kind needs no more. It then
 * places an oak sign at the player's feet and fires a SignChangeEvent with the answers as its
 * lines, so the market sign listener checks the sign just as if it were written by hand.
 * Afterwards it copies back the lines the listener rewrote. The caller must route the player's
 * chat here while hasActiveSession is true.
 */
package codes.castled.gpexpansion.setup;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.sign.ExternalSignConflicts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Setup wizards: ask in chat for the lines of a [Rent], [Sell] or [Mailbox] sign (kind, price and,
 * for a rent, period and maximum), then put the sign where the player stands and write it as the
 * player would by hand, so the market sign listener checks it and lists it.
 */
public class SetupWizardManager {

    /** The prompt for each line, by the number of lines typed so far. */
    private static final String[] PROMPTS = {"setup.kind-prompt", "setup.price-prompt", "setup.period-prompt",
            "setup.max-prompt"};

    private final GPExpansionPlugin plugin;
    /** Per player: the sign lines typed so far. */
    private final Map<UUID, List<String>> sessions = new ConcurrentHashMap<>();

    public SetupWizardManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    public void start(Player player) {
        // A new start throws away any answers left from an earlier session.
        sessions.put(player.getUniqueId(), new ArrayList<>());
        plugin.getMessages().send(player, PROMPTS[0]);
    }

    public boolean hasActiveSession(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    /** Takes the answer to the current question; "cancel" ends the wizard. */
    public void processInput(Player player, String message) {
        List<String> lines = sessions.get(player.getUniqueId());
        // Chat from a player without a session is ignored.
        if (lines == null) return;
        String text = message.trim();
        if (text.equalsIgnoreCase("cancel")) {
            cancelSession(player.getUniqueId());
            plugin.getMessages().send(player, "gui.prompt-cancelled");
            return;
        }
        if (lines.isEmpty()) {
            // Only the first answer is mapped from a word to a sign header. An unknown word
            // repeats the first question and stores nothing.
            text = switch (text.toLowerCase(Locale.ROOT)) {
                case "rent" -> "[Rent]";
                case "sell" -> ExternalSignConflicts.preferredSellInputHeader(plugin, false, "[Sell]");
                case "mailbox" -> "[Mailbox]";
                default -> null;
            };
            if (text == null) {
                plugin.getMessages().send(player, PROMPTS[0]);
                return;
            }
        }
        lines.add(text);
        // A rent needs kind, price, period and maximum; the other kinds need only kind and price.
        // After "rent" and "100" the size is 2, so PROMPTS[2] asks for the period.
        if (lines.size() < ("[Rent]".equals(lines.get(0)) ? 4 : 2)) {
            plugin.getMessages().send(player, PROMPTS[lines.size()]);
            return;
        }
        Block block = player.getLocation().getBlock();
        if (!block.getType().isAir()) {
            // The last answer is dropped so that typing it again, after moving to an empty spot,
            // retries the placement.
            lines.remove(lines.size() - 1);
            plugin.getMessages().send(player, "setup.no-room");
            return;
        }
        // Ending the session first means a refused sign does not leave the wizard waiting for more
        // chat.
        cancelSession(player.getUniqueId());
        while (lines.size() < 4) lines.add("");
        // The sign block must exist before the event, because the listener reads it as a Sign and
        // writes its persistent data.
        block.setType(Material.OAK_SIGN);
        SignChangeEvent event = new SignChangeEvent(block, player, lines.toArray(new String[0]), Side.FRONT);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // When a listener cancels, the sign placed for the event is removed again.
            block.setType(Material.AIR);
            return;
        }
        Sign sign = (Sign) block.getState();
        // A hand-fired event does not write its lines to the block, so the lines the listener set
        // are copied onto the sign here.
        for (int i = 0; i < 4; i++) sign.setLine(i, event.getLine(i));
        sign.update();
    }

    public void cancelSession(UUID playerId) {
        sessions.remove(playerId);
    }
}
