/*
 * Grants and revokes a player's trust on a claim through GPBridge and saves the claim after any
 * change that succeeded. BridgeTrustManager does the real work. NO_OP reports success from every
 * grant and revoke and saves nothing. forMailboxProtocol picks between the two, so callers can use
 * the same calls whether or not the real protocol is on.
 */
package codes.castled.gpexpansion.gp;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public interface TrustManager {

    boolean giveTrust(Player actor, OfflinePlayer target, Object claim, GPBridge.TrustLevel... levels);

    boolean givePublicContainerTrust(Object claim);

    boolean revokeTrust(OfflinePlayer target, Object claim);

    /**
     * A null id gives false at once. Otherwise the id is resolved to an OfflinePlayer and passed
     * to the other overload, so the lookup and the save follow whichever implementation is in use.
     */
    default boolean revokeTrust(UUID targetId, Object claim) {
        if (targetId == null) {
            return false;
        }
        return revokeTrust(Bukkit.getOfflinePlayer(targetId), claim);
    }

    void save(Object claim);

    /**
     * Every grant and revoke returns true without touching the claim, and save does nothing.
     */
    TrustManager NO_OP = new TrustManager() {
        @Override
        public boolean giveTrust(Player actor, OfflinePlayer target, Object claim, GPBridge.TrustLevel... levels) {
            return true;
        }

        @Override
        public boolean givePublicContainerTrust(Object claim) {
            return true;
        }

        @Override
        public boolean revokeTrust(OfflinePlayer target, Object claim) {
            return true;
        }

        @Override
        public void save(Object claim) {
        }
    };

    static TrustManager create(GPBridge gp) {
        // A null bridge is replaced with a new GPBridge, so the gp field is never null.
        return new BridgeTrustManager(gp == null ? new GPBridge() : gp);
    }

    static TrustManager forMailboxProtocol(GPBridge gp, boolean realProtocol) {
        // When realProtocol is false, callers get NO_OP and trust changes only look successful.
        return realProtocol ? create(gp) : NO_OP;
    }

    final class BridgeTrustManager implements TrustManager {
        private final GPBridge gp;

        private BridgeTrustManager(GPBridge gp) {
            this.gp = gp;
        }

        @Override
        public boolean giveTrust(Player actor, OfflinePlayer target, Object claim, GPBridge.TrustLevel... levels) {
            // A missing target or claim, or an empty level list, returns false before any bridge
            // call and before any save.
            if (target == null || claim == null || levels == null || levels.length == 0) {
                return false;
            }
            // A player whose name is unknown is passed to the bridge by UUID string.
            String targetName = target.getName() != null ? target.getName() : target.getUniqueId().toString();
            // The command runs as the actor if one is given, otherwise as the target's online
            // Player; getPlayer gives null when the target is offline.
            Player exec = actor != null ? actor : target.getPlayer();
            boolean any = false;
            // Each non-null level is tried on its own, and one failure does not stop the rest. For
            // example, if BUILD fails and ACCESS succeeds, the method returns true and the claim
            // is saved once.
            for (GPBridge.TrustLevel level : levels) {
                if (level == null) {
                    continue;
                }
                boolean ok = switch (level) {
                    case BUILD -> gp.trust(exec, targetName, claim);
                    case MANAGE -> gp.grantManagerTrust(exec, targetName, claim);
                    case CONTAINERS -> gp.grantInventoryTrust(exec, targetName, claim);
                    case ACCESS -> gp.grantAccessTrust(exec, targetName, claim);
                };
                if (ok) {
                    any = true;
                }
            }
            // The claim is saved once after the loop, and only when at least one grant succeeded.
            if (any) {
                gp.saveClaim(claim);
            }
            return any;
        }

        @Override
        public boolean givePublicContainerTrust(Object claim) {
            if (claim == null) {
                return false;
            }
            // Public container trust is saved only when the bridge reports success, and that
            // result is returned as is.
            boolean ok = gp.containerTrustPublic(claim);
            if (ok) {
                gp.saveClaim(claim);
            }
            return ok;
        }

        @Override
        public boolean revokeTrust(OfflinePlayer target, Object claim) {
            if (target == null || claim == null) {
                return false;
            }
            boolean ok = false;
            String name = target.getName();
            // Removal is tried by name first. A UUID string is used when the name is null or
            // blank, or when removal by name failed.
            if (name != null && !name.isBlank()) {
                ok = gp.untrust(name, claim);
            }
            if (!ok) {
                ok = gp.untrust(target.getUniqueId().toString(), claim);
            }
            if (ok) {
                gp.saveClaim(claim);
            }
            return ok;
        }

        @Override
        public void save(Object claim) {
            if (claim != null) {
                gp.saveClaim(claim);
            }
        }
    }
}
