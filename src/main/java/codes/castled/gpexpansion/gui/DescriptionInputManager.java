/*
 * Keeps at most one pending description per player, keyed by UUID. begin records it and sends the
 * prompt; processInput consumes it once and then runs its follow-up; cancel drops it without
 * running anything.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Claim descriptions typed in chat: {@link #begin} asks the player for one, and
 * {@link DescriptionChatListener} hands the next chat line to {@link #processInput}.
 */
public class DescriptionInputManager {

    private final GPExpansionPlugin plugin;
    /** Per player: the claim the description is for and what runs once it is typed or cancelled. */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public DescriptionInputManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    /** Asks the player to type the description of the claim; {@code then} runs afterwards. */
    public void begin(Player player, String claimId, Runnable then) {
        // Replaces any earlier pending entry for the player, whose follow-up then never runs.
        pending.put(player.getUniqueId(), new Pending(claimId, then));
        plugin.getMessages().send(player, "claim.description-prompt", "{id}", claimId);
    }

    public boolean hasPending(UUID playerId) {
        return pending.containsKey(playerId);
    }

    /** Stores the typed line as the description; "cancel" keeps the old one. */
    public void processInput(Player player, String message) {
        // Removing before handling means only one chat line is ever taken as input; with nothing
        // pending the line is ignored.
        Pending input = pending.remove(player.getUniqueId());
        if (input == null) {
            return;
        }
        String text = message.trim();
        // The typed word is trimmed and compared without case, so " Cancel " also keeps the old
        // description.
        if (text.equalsIgnoreCase("cancel")) {
            plugin.getMessages().send(player, "gui.prompt-cancelled");
        } else {
            plugin.getClaimDataStore().setDescription(input.claimId(), text);
            // The store is saved on every change rather than in batches.
            plugin.getClaimDataStore().save();
            plugin.getMessages().send(player, "claim.description-set", "{id}", input.claimId());
        }
        // Runs whether the player cancelled or typed a description; GlobalClaimSettingsGUI passes
        // its reopen here.
        input.then().run();
    }

    /**
     * Drops the entry without running its follow-up.
     */
    public void cancel(UUID playerId) {
        pending.remove(playerId);
    }

    private record Pending(String claimId, Runnable then) {
    }
}
