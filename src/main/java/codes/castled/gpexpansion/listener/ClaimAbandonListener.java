package codes.castled.gpexpansion.listener;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Watches raw claim-abandon commands and cancels them when the market manager blocks
 * abandoning the affected claim. Otherwise it schedules a cleanup of rental state
 * for the abandoned claim.
 *
 * Recognised commands:
 *   - /AbandonClaim, /Abandon, /AbandonToplevelClaim, /AbandonAllClaims + /DeleteClaim
 *   - aliases: /Claim Abandon, /Claim AbandonAll, /Claims Abandon
 * It also cancels /Untrust when the market manager blocks it.
 */
public class ClaimAbandonListener implements Listener {

    private final GPExpansionPlugin plugin;
    private final GPBridge gp = new GPBridge();

    public ClaimAbandonListener(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority listeners, so a cancel here is the last word among them.
     * With ignoreCancelled false this still runs on an already-cancelled command, and the one-tick
     * cleanup then finds the claim still present and leaves state alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        String raw = event.getMessage();
        if (raw == null || !raw.startsWith("/")) return;

        String trimmed = raw.substring(1).trim();
        if (trimmed.isEmpty()) return;

        // Split into [verb, arg0, arg1, ...]
        String[] parts = trimmed.split("\\s+");
        // Locale.ROOT keeps the lowercasing independent of the server locale, such as the Turkish
        // dotless i.
        String root = parts[0].toLowerCase(Locale.ROOT);

        // Strip any namespace prefix like "griefprevention:"
        if (root.contains(":")) root = root.substring(root.indexOf(':') + 1);

        Player p = event.getPlayer();

        // --- /untrust <player|all|public>: blocked while it would affect active listings ----
        if (root.equals("untrust")) {
            if (parts.length >= 2 && plugin.getMarketManager() != null
                    && plugin.getMarketManager().checkAndBlockUntrust(p, parts[1], null)) {
                event.setCancelled(true);
            }
            return;
        }

        // --- Abandon-all variants --------------------------------------------------------
        boolean isAbandonAll = root.equals("abandonallclaims")
                || (root.equals("claim") && parts.length >= 2 && parts[1].equalsIgnoreCase("abandonall"));
        if (isAbandonAll) {
            if (plugin.getMarketManager() != null) {
                Set<String> checked = new LinkedHashSet<>();
                // Subdivisions share their parent's top-level id, so the set makes each top-level
                // claim checked once. The first blocked claim cancels the whole command.
                for (Object claim : gp.getClaimsFor(p)) {
                    Object top = topLevel(claim);
                    String cid = gp.getClaimId(top).orElse(null);
                    if (cid == null || !checked.add(cid)) continue;
                    boolean blocked = plugin.getMarketManager().checkAndBlockAbandon(p, cid);
                    if (blocked) { event.setCancelled(true); return; }
                }
            }
            // Abandon-all never schedules a rental cleanup, whether or not it was blocked.
            return;
        }

        // --- Single-claim abandon variants -----------------------------------------------
        // Handles:
        //   /abandonclaim                          (standing claim)
        //   /abandonclaim <id>                     (explicit id)
        //   /abandon                               (alias)
        //   /abandontoplevelclaim                  (resolve to top-level of standing claim)
        //   /deleteclaim                           (alias of abandontoplevelclaim)
        //   /abandontoplevelclaim <id>             (explicit parent id)
        //   /abandontoplevelclaim all
        //   /claim abandon                         (alias)
        //   /claim abandon <id>
        //   /claims abandon <id>                   (alias)
        boolean isClaimAbandon = (root.equals("claim") || root.equals("claims"))
                && parts.length >= 2 && parts[1].equalsIgnoreCase("abandon");

        boolean isTopLevelDelete = root.equals("abandontoplevelclaim") || root.equals("deleteclaim");
        boolean isAbandon = root.equals("abandonclaim") || root.equals("abandon")
                || isTopLevelDelete || isClaimAbandon;

        if (!isAbandon) return;

        // Extract explicit claim id if provided as an argument.
        // For claim/claims aliases the id lives at parts[2]; for the other commands it lives at parts[1].
        String claimId = null;
        int startIdx = isClaimAbandon ? 2 : 1;
        for (int i = startIdx; i < parts.length; i++) {
            // Without a market manager, "all" is skipped like any other non-numeric word, and the
            // loop keeps scanning for an id.
            if (parts[i].equalsIgnoreCase("all") && plugin.getMarketManager() != null) {
                Set<String> checked = new LinkedHashSet<>();
                for (Object claim : gp.getClaimsFor(p)) {
                    Object top = topLevel(claim);
                    String cid = gp.getClaimId(top).orElse(null);
                    if (cid == null || !checked.add(cid)) continue;
                    boolean blocked = plugin.getMarketManager().checkAndBlockAbandon(p, cid);
                    if (blocked) {
                        event.setCancelled(true);
                        return;
                    }
                }
                // The "all" form returns here and schedules no cleanup.
                return;
            }

            // The first all-digit argument wins. Words such as "-5" or "12a" do not match and are
            // skipped.
            if (parts[i].matches("\\d+")) {
                claimId = parts[i];
                break;
            }
        }
        // Only /abandontoplevelclaim and /deleteclaim resolve to the top-level claim; /abandonclaim
        // and its aliases /abandon and /claim abandon take the claim or subdivision stood in.
        if (claimId == null) {
            // No explicit ID — resolve from the claim the player is standing in.
            claimId = resolveStandingClaimId(p, isTopLevelDelete);
        }

        if (claimId != null) {
            if (plugin.getMarketManager() != null) {
                boolean blocked = plugin.getMarketManager().checkAndBlockAbandon(p, claimId);
                if (blocked) {
                    event.setCancelled(true);
                    return;
                }
            }
            // The abandon goes ahead; schedule a next-tick cleanup so rental state tied to this
            // claim id is dropped if the claim no longer exists after the command runs.
            scheduleRentalCleanupAfterAbandon(p, claimId);
        }
    }

    private String resolveStandingClaimId(Player player, boolean resolveToTopLevel) {
        Optional<Object> claimOpt = gp.getClaimAt(player.getLocation(), player);
        if (claimOpt.isEmpty()) return null;

        Object claim = claimOpt.get();
        if (resolveToTopLevel || gp.isSubdivision(claim)) {
            Object top = topLevel(claim);
            if (resolveToTopLevel) {
                claim = top;
            }
        }

        // Only return the id if the player can actually modify/delete this claim.
        boolean canModify = gp.isOwner(claim, player.getUniqueId())
                || player.hasPermission("griefprevention.deleteclaims")
                || player.hasPermission("griefprevention.admin");
        // A claim the player cannot modify yields null, so no block check and no cleanup happen.
        if (!canModify) return null;
        return gp.getClaimId(claim).orElse(null);
    }

    /**
     * Walks up parent links until there is no parent or a claim names itself as parent. A null
     * claim returns null.
     */
    private Object topLevel(Object claim) {
        Object cur = claim;
        while (cur != null) {
            Optional<Object> parent = gp.getParentClaim(cur);
            if (parent.isEmpty() || parent.get() == cur) break;
            cur = parent.get();
        }
        return cur;
    }

    /**
     * Runs one tick later on the player's scheduler. If the claim is still present we leave rental
     * state untouched. If it's gone, we clear all rental/pending/eviction state tied to that claim id.
     */
    private void scheduleRentalCleanupAfterAbandon(Player player, String claimId) {
        // Cleanup is opt-in through config. When it is off, rental state survives an abandon.
        if (!plugin.getConfigManager().isRentClearedOnAbandon()) return;
        if (claimId == null || claimId.isBlank()) return;

        SchedulerAdapter.runLaterEntity(plugin, player, () -> {
            // One tick later the abandon command has run. A claim that still exists means it was
            // not removed, so its rental state is kept.
            if (gp.findClaimById(claimId).isPresent()) return;
            ClaimDataStore dataStore = plugin.getClaimDataStore();
            boolean hadRental = dataStore.getRental(claimId).isPresent();
            boolean hadPendingRent = dataStore.getPendingRent(claimId).isPresent();
            boolean hadEviction = dataStore.getEviction(claimId).isPresent();
            // Skip the save when there is nothing to clear.
            if (!hadRental && !hadPendingRent && !hadEviction) return;
            dataStore.clearRental(claimId);
            dataStore.clearPendingRent(claimId);
            dataStore.clearEviction(claimId);
            dataStore.save();
        }, 1L);
    }
}
