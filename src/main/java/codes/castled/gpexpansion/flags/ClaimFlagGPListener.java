package codes.castled.gpexpansion.flags;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.events.ClaimDeletedEvent;
import me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent;
import me.ryanhamshire.GriefPrevention.events.PreventPvPEvent;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * GriefPrevention event hooks for the claim flags.
 *
 * <p>A denied {@link ClaimPermissionCheckEvent} is cleared when the claim's flags allow the
 * triggering action for the required trust level; PvP is allowed in claims whose PVP flag resolves
 * to true; the flags of a deleted claim are dropped and the store saved.
 */
public final class ClaimFlagGPListener implements Listener {

    private final ClaimFlagManager manager;
    private final ClaimFlagListener flagListener;
    private final Runnable saveStore;

    public ClaimFlagGPListener(ClaimFlagManager manager, ClaimFlagListener flagListener, Runnable saveStore) {
        this.manager = manager;
        this.flagListener = flagListener;
        this.saveStore = saveStore;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPermissionCheck(ClaimPermissionCheckEvent event) {
        // No denial means nothing to clear. With the system disabled, GriefPrevention's decision
        // stands.
        if (event.getDenialReason() == null || !manager.isEnabled()) {
            return;
        }
        // Only denials checked for a player are considered.
        if (event.getCheckedPlayer() == null) {
            return;
        }
        Event trigger = event.getTriggeringEvent();
        if (trigger == null) {
            return;
        }
        // trustFor maps only Build, Container/Inventory and Access. For any other required
        // permission the denial is left in place.
        ClaimFlag.Trust trust = ClaimFlagManager.trustFor(event.getRequiredPermission());
        if (trust == null) {
            return; // permission without a matching trust level
        }
        Claim claim = event.getClaim();
        if (claim == null) {
            return;
        }
        if (flagListener.allowsOverride(trigger, claim, trust)) {
            // A null denial reason lets the action through for this check.
            event.setDenialReason(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPreventPvP(PreventPvPEvent event) {
        if (!manager.isActive(ClaimFlag.PVP)) {
            return;
        }
        Claim claim = event.getClaim();
        if (claim == null) {
            return;
        }
        // Only an explicit true cancels the prevention. False or unset (null) keeps
        // GriefPrevention's own PvP handling.
        if (Boolean.TRUE.equals(manager.resolve(ClaimFlag.PVP, claim))) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR runs after every other handler. The file is saved only when removeClaim reports that
     * something was actually dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClaimDeleted(ClaimDeletedEvent event) {
        String id = ClaimFlagManager.claimId(event.getClaim());
        if (id != null && manager.store().removeClaim(id)) {
            saveStore.run();
        }
    }
}
