/*
 * Routes chat from players who have an active setup wizard session into wizardManager.processInput
 * and stops that chat from going through, while messages starting with "/" pass untouched. Input
 * arrives through one of two paths: a reflective Paper hook installed by registerPaperHook, or the
 * legacy AsyncPlayerChatEvent handler. Both paths hand processing to SchedulerAdapter.runEntity
 * for the player instead of running it on the event thread. A player quitting cancels their
 * session.
 */
package codes.castled.gpexpansion.setup;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.platform.PaperEvents;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Intercepts chat input during setup wizard sessions.
 * Paper uses AsyncChatEvent; Spigot uses AsyncPlayerChatEvent.
 */
public class SetupChatListener implements Listener {

    private final GPExpansionPlugin plugin;
    private final SetupWizardManager wizardManager;
    /**
     * Set only by registerPaperHook; while it is false, the legacy handler forwards input itself.
     */
    private boolean paperChatHooked;

    public SetupChatListener(GPExpansionPlugin plugin, SetupWizardManager wizardManager) {
        this.plugin = plugin;
        this.wizardManager = wizardManager;
    }

    /**
     * Register Paper-only chat listener (lazy reflection). Returns true if registered.
     */
    public boolean registerPaperHook() {
        paperChatHooked = PaperEvents.registerAsyncChat(plugin, this,
                (player, message) -> {
                    if (!wizardManager.hasActiveSession(player.getUniqueId())) {
                        return false;
                    }
                    // Returning false leaves commands uncancelled so they still run during a
                    // session.
                    if (message.startsWith("/")) {
                        return false;
                    }
                    SchedulerAdapter.runEntity(plugin, player,
                            () -> wizardManager.processInput(player, message), null);
                    return true;
                });
        return paperChatHooked;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLegacyPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        if (!wizardManager.hasActiveSession(player.getUniqueId())) {
            return;
        }

        String message = event.getMessage();

        if (message.startsWith("/")) {
            return;
        }

        // Cancels whether or not the Paper hook is active, so the reply is never sent through this
        // event either.
        event.setCancelled(true);

        // Forwarding only when no Paper hook exists keeps each message from being processed twice
        // if both chat events fire for it.
        if (!paperChatHooked) {
            SchedulerAdapter.runEntity(plugin, player,
                    () -> wizardManager.processInput(player, message), null);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        wizardManager.cancelSession(event.getPlayer().getUniqueId());
    }
}
