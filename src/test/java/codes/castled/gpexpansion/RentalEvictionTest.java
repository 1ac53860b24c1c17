/*
 * Covers how rentals end: expiry, eviction notices given by command or from market menus, mailbox
 * evictions, permission and bypass rules, listings that block abandon and untrust, and moving a
 * rent sign. Tests skip ahead in time by setting expiry or effectiveAt on objects the data store
 * returns.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.io.File;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RentalEvictionTest {

    @TempDir
    File dir;

    /** Alice owns claim 1 (0 0 .. 20 20) and stands in it; Bob and Carol are online. */
    private TestServer start() {
        TestServer s = new TestServer(dir);
        s.run("join Alice", "join Bob", "join Carol", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5");
        return s;
    }

    /** Alice's rent sign at x 64 z for the claim there, which Bob rents for a day. */
    private static ClaimDataStore.RentalData rentOut(TestServer s, String claimId, int x, int z) {
        String at = x + " 64 " + z;
        s.run("place Alice " + at + " OAK_SIGN", "sign Alice " + at + " [Rent]|100|1d", "money Bob 100",
                "rclick Bob " + at, "chat Bob confirm");
        // orElseThrow makes a rent that did not go through fail here, not at a later assertion.
        return s.plugin.getClaimDataStore().getRental(claimId).orElseThrow();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void rentalEndsOnlyOnceItsTimeIsUp() {
        try (TestServer s = start()) {
            ClaimDataStore.RentalData rental = rentOut(s, "1", 5, 5);
            // 1200 ticks are far short of the day paid for, so the rental is still there.
            s.run("tick 1200");
            assertTrue(s.plugin.getClaimDataStore().getRental("1").isPresent());
            // An expiry one millisecond in the past makes the rental due at once, and the next
            // 1200 ticks are enough for it to end.
            rental.expiry = now() - 1;
            String out = s.run("tick 1200", "place Bob 6 64 6 STONE", "block 5 64 5", "money Bob 100",
                    "rclick Bob 5 64 5", "chat Bob confirm");
            assertTrue(out.contains("[-> Bob] Your rental of claim #1 has ended."), out);
            // After the rental ends, Bob's building is cancelled and the sign returns to a
            // listing. It shows max 1d because no maximum was written. Bob can then rent again.
            assertTrue(out.contains("[place] cancelled"), out);
            assertTrue(out.contains("front: [For Rent] | Claim #1 | $100/1d | max 1d"), out);
            assertTrue(out.contains("You rent claim #1 for the next 1d."), out);
        }
    }

    @Test
    void evictionNoticeThenEvictionFromCommandAndMenus() {
        try (TestServer s = start()) {
            rentOut(s, "1", 5, 5);
            String out = s.run("cmd Alice /claim evict 1");
            assertTrue(out.contains("[-> Alice] Eviction notice given to Bob for claim #1: they leave in 3d"), out);
            assertTrue(out.contains("[-> Bob] You got an eviction notice for claim #1: you must leave within 3d."), out);
            // The listing editor's evict button, reached through the market's listed claims.
            out = s.run("cmd Alice /claim market", "click Alice 51", "click Alice 10 left", "click Alice 16");
            // A few milliseconds into a 3d notice the time left reads 2d 23h, so the part of an
            // hour is dropped.
            assertTrue(out.contains("The eviction notice is still running.") && out.contains("Time left: 2d 23h."), out);
            s.plugin.getClaimDataStore().getEviction("1").orElseThrow().effectiveAt = now() - 1;
            // Once effectiveAt has passed, a shift-click on the listed claim evicts at once.
            out = s.run("cmd Alice /claim market", "click Alice 51", "click Alice 10 shift", "place Bob 6 64 6 STONE");
            assertTrue(out.contains("[-> Alice] Bob was evicted from claim #1.") && out.contains("[place] cancelled"), out);
            assertTrue(out.contains("[-> Bob] You were evicted from claim #1."), out);
            assertTrue(s.plugin.getClaimDataStore().getRental("1").isEmpty());
        }
    }

    @Test
    void soldMailboxIsEvictedAfterItsNotice() {
        try (TestServer s = start()) {
            s.run("place Alice 3 64 3 CHEST", "place Alice 3 65 3 OAK_SIGN", "sign Alice 3 65 3 [Mailbox]|50",
                    "money Bob 50", "rclick Bob 3 65 3", "chat Bob confirm");
            // The mailbox is addressed by its chest at 3 64 3, not by the sign above it.
            String id = "v:" + Bukkit.getWorld("world").getUID() + ":3:64:3";
            String out = s.run("cmd Alice /claim evict mailbox " + id);
            assertTrue(out.contains("Eviction notice given to Bob for mailbox 3,64,3"), out);
            s.plugin.getClaimDataStore().getEviction(id).orElseThrow().effectiveAt = now() - 1;
            out = s.run("cmd Alice /claim market", "click Alice 51", "click Alice 10 shift", "block 3 65 3");
            assertTrue(out.contains("[-> Alice] Bob was evicted from mailbox 3,64,3."), out);
            // After the eviction the sign and the stored owner are Alice again.
            assertTrue(out.contains("front: [Mailbox] | Alice"), out);
            assertEquals("Alice", Bukkit.getOfflinePlayer(s.plugin.getClaimDataStore().getMailboxOwner(id).get()).getName());
        }
    }

    @Test
    void evictionNeedsTheOwnerAndARenterAndBypassSkipsTheNotice() {
        try (TestServer s = start()) {
            s.run("place Alice 5 64 5 OAK_SIGN", "sign Alice 5 64 5 [Rent]|100|1d");
            assertTrue(s.run("cmd Alice /claim evict 1").contains("There is nobody to evict from claim #1."));
            rentOut(s, "1", 5, 5);
            // Carol is neither the owner nor the renter, so she is refused.
            assertTrue(s.run("cmd Carol /claim evict 1").contains("[-> Carol] You don't have permission"));
            assertTrue(s.run("cmd Alice /claim evict").contains("Usage: /claim evict"));
            // With griefprevention.eviction.bypass the owner evicts at once, without the 3d
            // notice.
            String out = s.run("perm Alice griefprevention.eviction.bypass true", "cmd Alice /claim evict 1");
            assertTrue(out.contains("Bob was evicted from claim #1."), out);
        }
    }

    @Test
    void abandonAndUntrustAreBlockedWhileListingsAreActive() {
        try (TestServer s = start()) {
            s.run("place Alice 5 64 5 OAK_SIGN", "sign Alice 5 64 5 [Sell]|1500");
            String out = s.run("cmd Alice /abandonclaim");
            // An active sale sign blocks abandoning claim 1, and the refusal offers a [CANCEL]
            // link.
            assertTrue(out.contains("Claim #1 can't be abandoned") && out.contains("Claim #1 [CANCEL]"), out);
            s.run("claim Alice world 30 0 50 20", "tp Alice world 35 64 5");
            ClaimDataStore.RentalData rental = rentOut(s, "2", 35, 5);
            // Alice now stands in claim 2, which Bob rents. Untrusting him is refused with an
            // [EVICT] link, while Carol, who rents nothing, is untrusted normally.
            out = s.run("cmd Alice /untrust Bob");
            assertTrue(out.contains("Untrusting Bob here would affect") && out.contains("Claim #2 [EVICT]"), out);
            assertTrue(s.run("cmd Alice /untrust Carol").contains("Untrusted Carol in 1 claim(s)."));
            rental.expiry = now() - 1;
            // An expired rental no longer blocks abandoning, and by the following tick the rental
            // record is gone.
            out = s.run("cmd Alice /abandonclaim", "tick");
            assertTrue(out.contains("Claim abandoned."), out);
            assertTrue(s.plugin.getClaimDataStore().getRental("2").isEmpty());
            // The subclaim gets id 3 even though claim 2 was abandoned, so ids are not reused.
            s.run("subclaim 1 10 10 15 15", "tp Alice world 12 64 12");
            rentOut(s, "3", 12, 12);
            out = s.run("cmd Alice /claim abandon");
            assertTrue(out.contains("Claim #3 can't be abandoned") && out.contains("Claim #3 [EVICT]"), out);
        }
    }

    @Test
    void ownerMovesARentSignAndTheListingFollows() {
        try (TestServer s = start()) {
            ClaimDataStore.RentalData rental = rentOut(s, "1", 5, 5);
            String out = s.run("cmd Carol /signmove", "rclick Carol 5 64 5");
            assertTrue(out.contains("You need griefprevention.sign.move.rent.other to move that sign."), out);
            out = s.run("cmd Alice /signmove", "cmd Alice /signmove cancel", "rclick Alice 5 64 5");
            assertTrue(out.contains("Sign move cancelled.") && !out.contains("Place a sign"), out);
            // The new sign at 8 64 8 takes over the listing. After a tick, the rental's sign
            // location and every market listing point at x 8.
            out = s.run("cmd Alice /signmove", "rclick Alice 5 64 5", "place Alice 8 64 8 OAK_SIGN", "tick");
            assertTrue(out.contains("The rent sign was moved.") && !out.contains("edits the sign"), out);
            assertEquals(8, rental.signLocation.getBlockX());
            assertTrue(s.plugin.getMarketManager().allListings().stream().allMatch(l -> l.x() == 8));
            assertTrue(s.run("console /signmove").contains("Only players can do that."));
        }
    }
}
