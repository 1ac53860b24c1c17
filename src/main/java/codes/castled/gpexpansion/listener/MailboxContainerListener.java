package codes.castled.gpexpansion.listener;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Locks down the containers used as virtual mailboxes.
 *
 * Container protection rules:
 *   Mailbox on sale: parent claim owner, mailbox owner or admin may break it.
 *   Otherwise: mailbox owner or admin may break it; the parent claim owner
 *              only once an eviction is due (or with the eviction bypass).
 *   Everyone else is blocked. Allowed breaks need two sneak-breaks within 10s.
 *   Explosions: virtual-mailbox containers are always preserved; listings on
 *   exploded signs are removed.
 *
 * After a virtual mailbox container breaks, its store entry is cleared.
 */
public final class MailboxContainerListener implements Listener {

    private static final long CONFIRM_WINDOW_MS = 10_000L;

    private final GPExpansionPlugin plugin;
    private final GPBridge gp = new GPBridge();

    /**
     * Keyed by block coordinates plus player UUID, so confirmations from different players or
     * blocks never combine. Entries are removed only on a successful confirm; stale ones are
     * overwritten by the next attempt.
     */
    private final Map<String, Long> breakConfirmations = new ConcurrentHashMap<>();

    public MailboxContainerListener(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onContainerBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        String mailboxId = findVirtualMailboxAtContainer(block.getLocation());
        if (mailboxId == null) return;

        Player player = event.getPlayer();
        ClaimDataStore ds = plugin.getClaimDataStore();
        MarketManager market = plugin.getMarketManager();

        boolean adminBypass = player.isOp()
                || player.hasPermission("griefprevention.admin")
                || player.hasPermission("griefprevention.sign.admin");
        UUID mailboxOwner = ds.getMailboxOwner(mailboxId).orElse(null);
        // Without a market manager the mailbox counts as not for sale and has no resolved parent
        // claim.
        boolean stillForSale = market != null && market.isMailboxStillForSale(mailboxId);
        String parentClaimId = market != null
                ? market.resolveParentClaimId(mailboxId, block.getLocation()) : null;
        // A resolved parent claim id wins; otherwise the claim at the container's own location is
        // used.
        Optional<Object> parentClaimOpt = parentClaimId != null
                ? gp.findClaimById(parentClaimId) : gp.getClaimAt(block.getLocation());
        boolean isParentOwner = parentClaimOpt
                .map(c -> gp.isOwner(c, player.getUniqueId()))
                .orElse(false);
        boolean isMailboxOwner = mailboxOwner != null && mailboxOwner.equals(player.getUniqueId());

        // While on sale, the parent claim owner may break without any eviction.
        if (stillForSale) {
            if (!isParentOwner && !isMailboxOwner && !adminBypass) {
                event.setCancelled(true);
                plugin.getMessages().send(player, "mailbox.container-protected");
                return;
            }
            // A first, unconfirmed sneak-break only arms the confirmation and is cancelled.
            if (!confirmSneakBreak(player, block)) {
                event.setCancelled(true);
                return;
            }
            // Allowed break while on sale: clear store entry
            cleanupBrokenVirtualMailbox(mailboxId);
            return;
        }

        if (isMailboxOwner || adminBypass) {
            if (!confirmSneakBreak(player, block)) {
                event.setCancelled(true);
                return;
            }
            cleanupBrokenVirtualMailbox(mailboxId);
            return;
        }

        // Not mailbox owner. The parent claim owner may break it once an
        // eviction is due; anyone else is blocked.
        if (isParentOwner) {
            boolean evictionBypass = player.hasPermission("griefprevention.eviction.bypass");
            ClaimDataStore.EvictionData eviction = ds.getEviction(mailboxId).orElse(null);
            long now = System.currentTimeMillis();
            // The bypass skips both the missing-eviction and the pending-eviction checks.
            if (!evictionBypass) {
                if (eviction == null) {
                    event.setCancelled(true);
                    plugin.getMessages().send(player, "mailbox.container-evict-required",
                            "{id}", mailboxId);
                    return;
                }
                // At exactly effectiveAt the eviction counts as due and the break proceeds.
                if (now < eviction.effectiveAt) {
                    event.setCancelled(true);
                    plugin.getMessages().send(player, "eviction.notice-pending");
                    plugin.getMessages().send(player, "eviction.time-remaining",
                            "{time}", MarketManager.formatShortDuration(eviction.effectiveAt - now));
                    return;
                }
            }
            if (!confirmSneakBreak(player, block)) {
                event.setCancelled(true);
                return;
            }
            cleanupBrokenVirtualMailbox(mailboxId);
            return;
        }

        // Trespasser: blocked
        event.setCancelled(true);
        plugin.getMessages().send(player, "mailbox.container-protected");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        protectExplodedBlocks(event.blockList().iterator());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        protectExplodedBlocks(event.blockList().iterator());
    }

    private void protectExplodedBlocks(Iterator<Block> iterator) {
        MarketManager market = plugin.getMarketManager();
        while (iterator.hasNext()) {
            Block b = iterator.next();
            // 1. ALL virtual mailbox containers are preserved from explosions.
            if (findVirtualMailboxAtContainer(b.getLocation()) != null) {
                // Dropping the block from the explosion's list keeps it from being destroyed. The
                // continue skips the sign check for it.
                iterator.remove();
                continue;
            }
            // 2. Exploded signs lose any market listing they carried.
            if (market != null && b.getType().name().contains("SIGN")) {
                market.removeListingAt(b.getLocation());
            }
        }
    }

    /** Removes any market listing at a broken block. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnyBlockBreakCleanup(BlockBreakEvent event) {
        MarketManager market = plugin.getMarketManager();
        if (market == null) return;
        market.removeListingAt(event.getBlock().getLocation());
    }

    // ---- confirm helpers ----

    private boolean confirmSneakBreak(Player player, Block block) {
        if (!player.isSneaking()) {
            plugin.getMessages().send(player, "mailbox.container-sneak-to-break");
            return false;
        }
        String key = block.getWorld().getName() + ":" + block.getX() + ":"
                + block.getY() + ":" + block.getZ() + ":" + player.getUniqueId();
        long now = System.currentTimeMillis();
        Long prev = breakConfirmations.get(key);
        // A missing entry or one older than CONFIRM_WINDOW_MS starts a new window and cancels this
        // break. With a first sneak-break at t=0, a second at t=9500 confirms, while one at
        // t=10001 only restarts the window.
        if (prev == null || now - prev > CONFIRM_WINDOW_MS) {
            breakConfirmations.put(key, now);
            plugin.getMessages().send(player, "mailbox.container-break-confirm");
            return false;
        }
        // Consumed on success, so each later break needs a fresh pair of sneak-breaks.
        breakConfirmations.remove(key);
        return true;
    }

    /**
     * After a virtual mailbox container breaks, clear its store entries,
     * remove any listing at its sign and remove the mailbox sign itself.
     */
    private void cleanupBrokenVirtualMailbox(String mailboxId) {
        ClaimDataStore ds = plugin.getClaimDataStore();
        // Capture sign location before clearing data.
        Location signLoc = ds.getMailboxSignLocation(mailboxId).orElse(null);

        // Clear the entire store entry for this mailbox.
        ds.clearMailbox(mailboxId);
        ds.clearEviction(mailboxId);
        // Saved once, after both the mailbox and its eviction are cleared.
        ds.save();

        MarketManager market = plugin.getMarketManager();
        if (market != null) {
            market.store().forgetMailbox(mailboxId);
            // Remove any listing at the original sign location.
            if (signLoc != null) {
                market.removeListingAt(signLoc);
            }
            // Persists the forgotten mailbox and removed listing only if something changed.
            market.store().saveIfDirty();
        }

        // Remove the mailbox sign itself (if still at that spot).
        if (signLoc != null && signLoc.getWorld() != null) {
            Block signBlock = signLoc.getBlock();
            if (signBlock.getState() instanceof Sign sign) {
                NamespacedKey keyKind = new NamespacedKey(plugin, "sign.kind");
                // Only a sign tagged as a mailbox is removed, so a different sign placed there
                // since is left alone.
                if ("MAILBOX".equals(sign.getPersistentDataContainer().get(keyKind, PersistentDataType.STRING))) {
                    signBlock.setType(Material.AIR);
                }
            }
        }
    }

    // ---- helpers ----

    String findVirtualMailboxAtContainer(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        ClaimDataStore ds = plugin.getClaimDataStore();
        // Fast path for ids built from the container's own position. The loop below falls back to
        // comparing the stored container location of every "v:" mailbox, which is linear in the
        // mailbox count.
        String syntheticKey = "v:" + loc.getWorld().getUID() + ":"
                + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
        if (ds.isMailbox(syntheticKey)) return syntheticKey;
        for (String id : ds.getAllMailboxes().keySet()) {
            if (id == null || !id.startsWith("v:")) continue;
            Location cLoc = ds.getMailboxContainerLocation(id).orElse(null);
            if (cLoc == null || cLoc.getWorld() == null) continue;
            // Compare worlds first; equal coordinates in another world must not match.
            if (!cLoc.getWorld().equals(loc.getWorld())) continue;
            if (cLoc.getBlockX() == loc.getBlockX()
                    && cLoc.getBlockY() == loc.getBlockY()
                    && cLoc.getBlockZ() == loc.getBlockZ()) {
                return id;
            }
        }
        return null;
    }
}
