/*
 * Polls all stored rentals once a minute on the main thread. It ends any rental whose expiry has
 * passed or whose eviction notice has come due, revokes the renter's trust and has the sign's
 * listing read again. Owners drive evictions through evict. Its first call records a notice in the
 * data store, later calls report how long is left, and once the notice is due (or at once with the
 * bypass permission) it removes the tenant. Mailboxes share the notice steps but end by handing
 * the mailbox back to the owner; start begins the polling and stop ends it.
 */
package codes.castled.gpexpansion.sign;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gp.TrustManager;
import codes.castled.gpexpansion.market.MarketManager;
import codes.castled.gpexpansion.scheduler.SchedulerAdapter;
import codes.castled.gpexpansion.scheduler.TaskHandle;
import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

/**
 * Rentals made by rent signs: their end, when their time is up or an eviction notice is due, and
 * the eviction notice that {@code /claim evict [mailbox] <id>} gives a renter or mailbox buyer.
 */
public final class RentalSignManager {

    /** Owners with this permission evict at once, without a notice. */
    public static final String PERM_EVICTION_BYPASS = "griefprevention.eviction.bypass";
    /** Rentals are checked once a minute (1200 ticks). */
    private static final long CHECK_TICKS = 20L * 60L;
    /** A number of minutes, hours, days or weeks, e.g. "30m", "12h", "1d", "2w"; a bare number is days. */
    private static final Pattern PERIOD = Pattern.compile("(\\d{1,6})([mhdw]?)");

    private final GPExpansionPlugin plugin;
    private final GPBridge gp = new GPBridge();
    /**
     * Null until start runs, and again after stop.
     */
    private TaskHandle task;

    public RentalSignManager(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The first check comes a minute after start, not at once.
        task = SchedulerAdapter.runRepeatingGlobal(plugin, this::endDueRentals, CHECK_TICKS, CHECK_TICKS);
    }

    public void stop() {
        if (task != null) {
            // Clearing the handle makes a second stop do nothing.
            task.cancel();
            task = null;
        }
    }

    /** The eviction notice period as config.yml gives it, e.g. "3d". */
    public String getEvictionNoticePeriodDisplay() {
        // A missing setting gives "3d". The text is shown as it is and parsed by parseDuration
        // when a notice starts.
        return plugin.getConfig().getString("eviction.notice-period", "3d");
    }

    /** Ends every rental whose time is up or whose eviction notice is due. */
    private void endDueRentals() {
        ClaimDataStore ds = plugin.getClaimDataStore();
        long now = System.currentTimeMillis();
        ds.getAllRentals().forEach((claimId, rental) -> {
            // Expiry is tested first, so a rental that has both expired and passed its notice gets
            // the expiry message.
            if (rental.expiry <= now) {
                endRental(claimId, rental, "eviction.rental-expired");
            } else if (ds.getEviction(claimId).filter(ev -> now >= ev.effectiveAt).isPresent()) {
                endRental(claimId, rental, "eviction.you-were-evicted");
            }
        });
    }

    /**
     * The claim's owner gives its renter (or, for a mailbox, its buyer) an eviction notice; once
     * the notice is due, the same command evicts them. The bypass permission evicts at once.
     */
    public void evict(Player owner, String id, boolean mailbox) {
        // With no id given, only the usage text is shown.
        if (id == null) {
            plugin.getMessages().send(owner, "eviction.usage");
            return;
        }
        ClaimDataStore ds = plugin.getClaimDataStore();
        MarketManager mm = plugin.getMarketManager();
        long now = System.currentTimeMillis();
        // A mailbox id is not a claim id, so the claim is found through the mailbox's parent, and
        // ownership is checked there.
        String claimId = mailbox ? mm.resolveParentClaimId(id, null) : id;
        Object claim = gp.findClaimById(claimId).orElse(null);
        if (claim == null) {
            plugin.getMessages().send(owner, "claim.not-found", "{id}", id);
            return;
        }
        if (!gp.isOwner(claim, owner.getUniqueId())) {
            plugin.getMessages().send(owner, "general.no-permission");
            return;
        }
        // Only a rental that has not expired has a renter to evict. For a mailbox, the tenant is a
        // buyer other than the owner, so a mailbox back in the owner's hands has nobody to evict.
        ClaimDataStore.RentalData rental = mailbox ? null : ds.getRental(id).filter(r -> r.expiry > now).orElse(null);
        // A mailbox still for sale, or one the owner holds, has nobody to evict.
        UUID tenant = !mailbox ? (rental == null ? null : rental.renter) : mm.isMailboxStillForSale(id) ? null
                : ds.getMailboxOwner(id).filter(buyer -> !buyer.equals(owner.getUniqueId())).orElse(null);
        String label = mailbox ? "mailbox " + mm.formatMailboxLabel(id) : "claim #" + id;
        if (tenant == null) {
            plugin.getMessages().send(owner, "eviction.no-renter", "{id}", label);
            return;
        }
        // getName can be null for a player the server has never seen.
        String tenantName = Bukkit.getOfflinePlayer(tenant).getName();
        ClaimDataStore.EvictionData eviction = ds.getEviction(id).orElse(null);
        // Take a "3d" notice: a first call on day 0 stores a notice due on day 3, and a call on
        // day 1 reports 2d left. A call on day 3 or later falls through and evicts.
        if (!owner.hasPermission(PERM_EVICTION_BYPASS) && (eviction == null || now < eviction.effectiveAt)) {
            if (eviction == null) {
                String period = getEvictionNoticePeriodDisplay();
                // The notice is stored under the given mailbox or claim id and saved at once.
                ds.get(id).eviction = new ClaimDataStore.EvictionData(now + parseDuration(period));
                ds.save();
                plugin.getMessages().send(owner, "eviction.notice-started", "{player}", tenantName, "{id}", label,
                        "{duration}", period);
                // An offline tenant is not told, but the notice still counts down.
                tell(tenant, "eviction.notice-received", "{id}", label, "{duration}", period);
            } else {
                plugin.getMessages().send(owner, "eviction.notice-pending");
                plugin.getMessages().send(owner, "eviction.time-remaining",
                        "{time}", MarketManager.formatShortDuration(eviction.effectiveAt - now));
            }
            return;
        }
        if (mailbox) {
            // The buyer loses the mailbox's trust, and the mailbox goes back to the claim's owner.
            gp.findClaimById(id).ifPresent(box -> TrustManager.create(gp).revokeTrust(tenant, box));
            // Ownership returns to the claim's owner, so the next eviction attempt finds no
            // tenant.
            ds.get(id).mailboxOwner = owner.getUniqueId();
            // Its sign names the owner again, as the owner's own mailbox sign does.
            ds.getMailboxSignLocation(id).ifPresent(loc -> SchedulerAdapter.runAtLocation(plugin, loc, () -> {
                if (loc.getBlock().getState() instanceof Sign sign) {
                    sign.setLine(1, owner.getName());
                    sign.update();
                }
            }));
            // The notice that was carried out is removed, so a later buyer starts with none.
            ds.clearEviction(id);
            ds.save();
            tell(tenant, "eviction.you-were-evicted", "{id}", label);
        } else {
            // rental is never null here, because a non-mailbox tenant only comes from an unexpired
            // rental.
            endRental(id, rental, "eviction.you-were-evicted");
        }
        plugin.getMessages().send(owner, "eviction.evicted", "{player}", tenantName, "{id}", label);
    }

    /** Takes the renter's trust, forgets the rental and its eviction, and offers the claim for rent again. */
    private void endRental(String claimId, ClaimDataStore.RentalData rental, String renterKey) {
        ClaimDataStore ds = plugin.getClaimDataStore();
        // Trust is revoked only while the claim still exists; the stored data is cleared either
        // way.
        gp.findClaimById(claimId).ifPresent(claim -> TrustManager.create(gp).revokeTrust(rental.renter, claim));
        ds.clearRental(claimId);
        ds.clearEviction(claimId);
        ds.save();
        // The renter hears why the rental ended only when online.
        tell(rental.renter, renterKey, "{id}", "claim #" + claimId);
        Location signLoc = rental.signLocation;
        // A sign location without a world is skipped.
        if (signLoc != null && signLoc.getWorld() != null) {
            // A rent leaves the sign as MarketSignListener wrote it, so its listing is only read again.
            SchedulerAdapter.runAtLocation(plugin, signLoc, () -> {
                if (signLoc.getBlock().getState() instanceof Sign sign) plugin.getMarketManager().syncSign(sign);
            });
        }
    }

    /** Tells the player the message, when they are online. */
    private void tell(UUID playerId, String key, String... pairs) {
        // Offline players give null here, and nothing is sent.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            plugin.getMessages().send(player, key, pairs);
        }
    }

    /** A period such as "1d" in milliseconds; the exception's message tells what is wrong. */
    public static long parseDuration(String text) {
        Matcher m = PERIOD.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
        // Zero is refused, so every period is at least a minute. With six digits at most, even
        // 999,999 weeks fits in a long.
        if (!m.matches() || Long.parseLong(m.group(1)) == 0) {
            throw new IllegalArgumentException("Use a period like 30m, 12h, 1d or 2w.");
        }
        // An empty unit letter means days: "5" gives 5 × 86,400,000 = 432,000,000 ms, and "12h"
        // gives 43,200,000.
        long unit = switch (m.group(2)) {
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "w" -> 604_800_000L;
            default -> 86_400_000L;
        };
        return Long.parseLong(m.group(1)) * unit;
    }
}
