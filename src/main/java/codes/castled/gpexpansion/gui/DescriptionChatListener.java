/*
 * Sends a player's next chat line to DescriptionInputManager.processInput, on the player's entity
 * scheduler, while that player has description input pending. The Paper async chat hook handles it
 * when registered. Otherwise the legacy chat event does. Commands always pass through, and
 * quitting cancels the pending input.
 */
package codes.castled.gpexpansion.gui;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.platform.PaperEvents;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class DescriptionChatListener implements Listener {

    private final GPExpansionPlugin plugin;
    private final DescriptionInputManager manager;
    private boolean paperChatHooked;

    public DescriptionChatListener(GPExpansionPlugin plugin, DescriptionInputManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public boolean registerPaperHook() {
        // The lambda returns true to consume the message and false to let normal chat go ahead.
        paperChatHooked = PaperEvents.registerAsyncChat(plugin, this, (player, message) -> {
            if (!manager.hasPending(player.getUniqueId()) || message.startsWith("/")) {
                return false;
            }
            SchedulerAdapter.runEntity(plugin, player,
                    () -> manager.processInput(player, message), null);
            return true;
        });
        return paperChatHooked;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLegacyPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Players with nothing pending keep normal chat.
        if (!manager.hasPending(player.getUniqueId())) {
            return;
        }
        String message = event.getMessage();
        if (message.startsWith("/")) {
            return;
        }
        event.setCancelled(true);
        // With the Paper hook active, this only cancels the chat, so processInput is not called
        // twice for one message.
        if (!paperChatHooked) {
            SchedulerAdapter.runEntity(plugin, player,
                    () -> manager.processInput(player, message), null);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Pending input is dropped on quit so it does not stay in the manager.
        manager.cancel(event.getPlayer().getUniqueId());
    }
}
