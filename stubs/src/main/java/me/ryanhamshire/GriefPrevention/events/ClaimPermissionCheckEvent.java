// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention.events;

import java.util.UUID;
import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Fired by {@link Claim#checkPermission} before it answers. Listeners may change the answer:
 * a null denial reason allows the action, a non-null one denies it with that text.
 */
public class ClaimPermissionCheckEvent extends Event {
    private final Player checkedPlayer;
    private final UUID checkedUUID;
    private final Claim claim;
    private final ClaimPermission requiredPermission;
    private final Event triggeringEvent;
    private Supplier<String> denialReason;

    public ClaimPermissionCheckEvent(Player checker, Claim claim, ClaimPermission required, Event triggeringEvent) {
        this(checker, checker == null ? null : checker.getUniqueId(), claim, required, triggeringEvent);
    }

    public ClaimPermissionCheckEvent(UUID checker, Claim claim, ClaimPermission required, Event triggeringEvent) {
        this(null, checker, claim, required, triggeringEvent);
    }

    private ClaimPermissionCheckEvent(Player player, UUID uuid, Claim claim, ClaimPermission required, Event trigger) {
        this.checkedPlayer = player;
        this.checkedUUID = uuid;
        this.claim = claim;
        this.requiredPermission = required;
        this.triggeringEvent = trigger;
    }

    /** The player checked, or null when the check was made by UUID. */
    public Player getCheckedPlayer() {
        return checkedPlayer;
    }

    public UUID getCheckedUUID() {
        return checkedUUID;
    }

    public Claim getClaim() {
        return claim;
    }

    public ClaimPermission getRequiredPermission() {
        return requiredPermission;
    }

    /** The event that caused the check, or null. */
    public Event getTriggeringEvent() {
        return triggeringEvent;
    }

    public Supplier<String> getDenialReason() {
        return denialReason;
    }

    public void setDenialReason(Supplier<String> denialReason) {
        this.denialReason = denialReason;
    }
}
