/*
 * Keeps at most one pending chat prompt per player, keyed by UUID, each with an input callback, an
 * optional cancel callback and an expiry time. begin stores the prompt and sends its message.
 * ChatListener catches the player's next chat line that is not a command, cancels it, and runs
 * handle on the player's entity scheduler. handle removes the prompt, so each prompt fires once.
 * Expiry is checked only in hasPending.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.platform.PaperEvents;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatPromptManager {

    /**
     * 120_000 ms is two minutes.
     */
    private static final long TIMEOUT_MS = 120_000L;

    private final GPExpansionPlugin plugin;
    /**
     * A concurrent map is used because hasPending runs on async chat threads while begin and
     * handle run elsewhere.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    public void begin(Player player, String promptKey, String[] placeholders,
                      Consumer<String> onInput, Runnable onCancel) {
        // A new prompt overwrites any earlier one for the same player, and the old cancel callback
        // is not run.
        prompts.put(player.getUniqueId(), new Prompt(onInput, onCancel,
                System.currentTimeMillis() + TIMEOUT_MS));
        plugin.getMessages().send(player, promptKey, placeholders == null ? new String[0] : placeholders);
    }

    public boolean hasPending(UUID playerId) {
        Prompt prompt = prompts.get(playerId);
        if (prompt == null) return false;
        // Expired prompts are removed only here, when next checked. handle itself does not test
        // the expiry.
        if (System.currentTimeMillis() > prompt.expiresAt()) {
            prompts.remove(playerId);
            return false;
        }
        return true;
    }

    void handle(Player player, String message) {
        // The prompt is removed before its callbacks run, so a callback may start a new prompt
        // without it being removed again.
        Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt == null) return;
        String trimmed = message == null ? "" : message.trim();
        // An empty reply or "cancel" in any case cancels. For example, "  Cancel " trims to
        // "Cancel" and runs onCancel instead of onInput.
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("cancel")) {
            plugin.getMessages().send(player, "gui.prompt-cancelled");
            if (prompt.onCancel() != null) {
                prompt.onCancel().run();
            }
            return;
        }
        prompt.onInput().accept(trimmed);
    }

    public void cancel(UUID playerId) {
        prompts.remove(playerId);
    }

    private record Prompt(Consumer<String> onInput, Runnable onCancel, long expiresAt) {
    }

    public static final class ChatListener implements Listener {
        private final GPExpansionPlugin plugin;
        private final ChatPromptManager manager;
        /**
         * Set by registerPaperHook and read by onChat to decide which path handles the message.
         */
        private boolean paperChatHooked;

        public ChatListener(GPExpansionPlugin plugin, ChatPromptManager manager) {
            this.plugin = plugin;
            this.manager = manager;
        }

        public boolean registerPaperHook() {
            // Returning true claims the message for the prompt. The handling is scheduled on the
            // player's entity thread because this runs on the async chat thread.
            paperChatHooked = PaperEvents.registerAsyncChat(plugin, this, (player, message) -> {
                if (!manager.hasPending(player.getUniqueId()) || message.startsWith("/")) {
                    return false;
                }
                SchedulerAdapter.runEntity(plugin, player, () -> manager.handle(player, message), null);
                return true;
            });
            return paperChatHooked;
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncPlayerChatEvent event) {
            Player player = event.getPlayer();
            // LOWEST priority lets this run early. Messages starting with "/" and players with no
            // live prompt pass through untouched.
            if (!manager.hasPending(player.getUniqueId()) || event.getMessage().startsWith("/")) {
                return;
            }
            event.setCancelled(true);
            // When the Paper hook is active, the legacy event only suppresses the chat, so each
            // reply is handled once.
            if (!paperChatHooked) {
                String message = event.getMessage();
                SchedulerAdapter.runEntity(plugin, player, () -> manager.handle(player, message), null);
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Quitting drops the prompt without running its cancel callback.
            manager.cancel(event.getPlayer().getUniqueId());
        }
    }
}
