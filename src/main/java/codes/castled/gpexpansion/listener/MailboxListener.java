/*
 * Routes every way into a mailbox through one method. A right-click on a bought mailbox's
 * container is cancelled and redirected to openRemoteMailbox, which shows the owner the real
 * container inventory or opens a blank deposit view and remembers it. When that view closes, its
 * items move into the container, leftovers go back to the sender, and the owner is told. The
 * container is looked up from the data store on every use, so a broken or replaced container reads
 * as a missing mailbox.
 */
package codes.castled.gpexpansion.listener;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.util.Mini;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens mailboxes, from afar or at their container, and delivers letters into them. A mailbox is
 * the container at its stored container location; its owner opens it as it is, anyone else gets
 * an empty deposit view whose items land in the mailbox when it closes.
 */
public final class MailboxListener implements Listener {

    private final GPExpansionPlugin plugin;
    private final MailboxContainerListener containers;
    /** The open deposit views, each with the id of the mailbox it fills. */
    private final Map<Inventory, String> deposits = new ConcurrentHashMap<>();

    public MailboxListener(GPExpansionPlugin plugin, MailboxContainerListener containers) {
        this.plugin = plugin;
        this.containers = containers;
    }

    /** Opens the mailbox for its owner as it is, or as a deposit view for anyone else. */
    public void openRemoteMailbox(Player player, String mailboxId, boolean isOwner) {
        // mailboxInventory returns null both for an unknown id and for a location whose block is
        // no longer a container.
        Inventory mailbox = mailboxInventory(mailboxId);
        if (mailbox == null) {
            plugin.getMessages().send(player, "mailbox.claim-not-found");
        } else if (isOwner) {
            player.openInventory(mailbox);
        } else {
            // The deposit view is made with the mailbox's own inventory type, so its slots match
            // the container it fills.
            Inventory deposit = Mini.createInventory(null, mailbox.getType(), plugin.getMessages().get(
                    "mailbox.deposit-title", "{id}", plugin.getMarketManager().formatMailboxLabel(mailboxId)));
            player.openInventory(deposit);
            // The view object itself is the key; onDepositClose removes the entry, so each view is
            // emptied into the mailbox only once.
            deposits.put(deposit, mailboxId);
        }
    }

    /** Puts the letter into the mailbox; {@code done} gets false when it is full. */
    public void deliverLetterItem(Player sender, String mailboxId, ItemStack letter, Consumer<Boolean> done) {
        Inventory mailbox = mailboxInventory(mailboxId);
        // addItem returns what did not fit, so an empty result means the whole letter landed; a
        // missing container also reports false.
        done.accept(mailbox != null && mailbox.addItem(letter).isEmpty());
    }

    /** A bought mailbox's container opens through {@link #openRemoteMailbox} instead of directly. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onContainerOpen(PlayerInteractEvent event) {
        // getClickedBlock is only guaranteed to be non-null for block clicks, and the next line
        // relies on that.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        String mailboxId = containers.findVirtualMailboxAtContainer(event.getClickedBlock().getLocation());
        UUID owner = mailboxId == null ? null : plugin.getClaimDataStore().getMailboxOwner(mailboxId).orElse(null);
        // A mailbox nobody has bought, or one still for sale, falls through so its container opens
        // as usual.
        if (owner == null || plugin.getMarketManager().isMailboxStillForSale(mailboxId)) return;
        // Cancelling stops the server from also opening the container directly.
        event.setCancelled(true);
        openRemoteMailbox(event.getPlayer(), mailboxId, owner.equals(event.getPlayer().getUniqueId()));
    }

    /**
     * A closed deposit view empties into its mailbox; what does not fit goes back to the sender
     * (at their feet when their inventory is full), and the owner hears of the gift when anything
     * landed.
     */
    @EventHandler
    public void onDepositClose(InventoryCloseEvent event) {
        // Closing any inventory reaches this handler; only the views this listener opened are in
        // the map.
        String mailboxId = deposits.remove(event.getInventory());
        if (mailboxId == null || !(event.getPlayer() instanceof Player sender)) return;
        // Empty slots are null in getContents and are dropped before counting.
        ItemStack[] items = Arrays.stream(event.getInventory().getContents()).filter(Objects::nonNull)
                .toArray(ItemStack[]::new);
        // This counts single items, not stacks: two stacks of 16 give 32.
        int sent = Arrays.stream(items).mapToInt(ItemStack::getAmount).sum();
        Inventory mailbox = mailboxInventory(mailboxId);
        // Without a container everything goes back; otherwise addItem returns only the leftovers.
        Collection<ItemStack> back = mailbox == null ? List.of(items) : mailbox.addItem(items).values();
        // Whatever the sender's own inventory cannot take is dropped at their location.
        sender.getInventory().addItem(back.toArray(new ItemStack[0]))
                .values().forEach(item -> sender.getWorld().dropItemNaturally(sender.getLocation(), item));
        // For example, 32 sent and 8 returned notifies the owner. An empty view gives 0 < 0, so
        // nobody is told.
        if (back.stream().mapToInt(ItemStack::getAmount).sum() < sent) {
            plugin.getMarketManager().notifyMailReceived(mailboxId, sender, false);
        }
    }

    /** The inventory of the mailbox's container, or null when it is gone. */
    private Inventory mailboxInventory(String mailboxId) {
        // No stored location and a block that is no longer a container both give null.
        return plugin.getClaimDataStore().getMailboxContainerLocation(mailboxId)
                .map(loc -> loc.getBlock().getState() instanceof Container c ? c.getInventory() : null)
                .orElse(null);
    }
}
