package codes.castled.gpexpansion.listener;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Opens mailboxes from afar and delivers letters into them. */
public final class MailboxListener {

    /** Opens the mailbox for its owner as it is, or as a deposit view for anyone else. */
    public void openRemoteMailbox(Player player, String mailboxId, boolean isOwner) {
        // Issue 11 (mailboxes and player mail) opens the mailbox.
    }

    /** Puts the letter into the mailbox; {@code done} gets false when it is full. */
    public void deliverLetterItem(Player sender, String mailboxId, ItemStack letter, Consumer<Boolean> done) {
        // Issue 11 (mailboxes and player mail) delivers the letter.
    }
}
