package codes.castled.gpexpansion.confirm;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Asks a player to confirm a rent or a purchase, then carries it out. */
public final class ConfirmationService {

    public enum Action { RENT, BUY }

    /** Asks the player to confirm the action on the claim at the price of the sign at {@code signLoc}. */
    public void prompt(Player player, Action action, String claimId, String formattedPrice, String ecoKindName,
                       String ecoAmt, String perClick, String maxCap, Location signLoc) {
        // Issue 9 (signs, confirmation and payment) writes the prompt and the payment.
    }
}
