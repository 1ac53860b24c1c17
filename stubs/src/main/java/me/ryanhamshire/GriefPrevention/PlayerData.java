// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.PlayerData): only what the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.UUID;

/** A player's claim blocks and claims. Remaining blocks = accrued + bonus - area of owned top-level claims. */
public class PlayerData {
    /** Claim blocks a new player starts with. */
    static final int INITIAL_BLOCKS = 100;

    private final DataStore dataStore;
    public final UUID playerID;
    private int accruedClaimBlocks = INITIAL_BLOCKS;
    private int bonusClaimBlocks;
    /** The claim the player was last found in; speeds up the next look-up. */
    public Claim lastClaim;

    PlayerData(DataStore dataStore, UUID playerID) {
        this.dataStore = dataStore;
        this.playerID = playerID;
    }

    public int getAccruedClaimBlocks() {
        return accruedClaimBlocks;
    }

    public void setAccruedClaimBlocks(Integer blocks) {
        this.accruedClaimBlocks = blocks == null ? 0 : blocks;
    }

    public int getBonusClaimBlocks() {
        return bonusClaimBlocks;
    }

    public void setBonusClaimBlocks(Integer blocks) {
        this.bonusClaimBlocks = blocks == null ? 0 : blocks;
    }

    /** The player's top-level claims. */
    public List<Claim> getClaims() {
        return dataStore.getClaimsOwnedBy(playerID);
    }

    public int getRemainingClaimBlocks() {
        int used = 0;
        for (Claim claim : getClaims()) {
            used += claim.getArea();
        }
        return accruedClaimBlocks + bonusClaimBlocks - used;
    }
}
