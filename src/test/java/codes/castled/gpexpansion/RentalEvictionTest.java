package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.gpexpansion.storage.ClaimDataStore;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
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

    private static UUID id(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    /** Alice's rent sign for the claim at x 64 z, rented by Bob until the expiry, with his build trust. */
    private static ClaimDataStore.RentalData rentOut(TestServer s, String claimId, int x, int z, long expiry) {
        ClaimMarketTest.listSign(s, x, 64, z, Map.of("sign.kind", "RENT", "sign.claimId", claimId,
                "sign.ecoKind", "MONEY", "sign.ecoAmt", "100", "sign.perClick", "1d"));
        s.run("trust " + claimId + " Bob build");
        ClaimDataStore.RentalData rental = new ClaimDataStore.RentalData(id("Bob"), expiry,
                new Location(Bukkit.getWorld("world"), x, 64, z));
        s.plugin.getClaimDataStore().get(claimId).rental = rental;
        return rental;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void rentalEndsOnlyOnceItsTimeIsUp() {
        try (TestServer s = start()) {
            ClaimDataStore.RentalData rental = rentOut(s, "1", 5, 5, now() + 60_000L);
            s.run("tick 1200");
            assertTrue(s.plugin.getClaimDataStore().getRental("1").isPresent());
            rental.expiry = now() - 1;
            String out = s.run("tick 1200", "place Bob 6 64 6 STONE", "block 5 64 5");
            assertTrue(out.contains("[-> Bob] Your rental of claim #1 has ended."), out);
            assertTrue(out.contains("[place] cancelled"), out);
            assertTrue(out.contains("$100/1d"), out);
            assertTrue(s.plugin.getClaimDataStore().getRental("1").isEmpty());
        }
    }

    @Test
    void evictionNoticeThenEvictionFromCommandAndMenus() {
        try (TestServer s = start()) {
            rentOut(s, "1", 5, 5, now() + 864_000_000L);
            String out = s.run("cmd Alice /claim evict 1");
            assertTrue(out.contains("[-> Alice] Eviction notice given to Bob for claim #1: they leave in 3d"), out);
            assertTrue(out.contains("[-> Bob] You got an eviction notice for claim #1: you must leave within 3d."), out);
            // The listing editor's evict button, reached through the market's listed claims.
            out = s.run("cmd Alice /claim market", "click Alice 51", "click Alice 10 left", "click Alice 16");
            assertTrue(out.contains("The eviction notice is still running.") && out.contains("Time left: 2d 23h."), out);
            s.plugin.getClaimDataStore().getEviction("1").orElseThrow().effectiveAt = now() - 1;
            out = s.run("cmd Alice /claim market", "click Alice 51", "click Alice 10 shift", "place Bob 6 64 6 STONE");
            assertTrue(out.contains("[-> Alice] Bob was evicted from claim #1.") && out.contains("[place] cancelled"), out);
            assertTrue(out.contains("[-> Bob] You were evicted from claim #1."), out);
            assertTrue(s.plugin.getClaimDataStore().getRental("1").isEmpty());
        }
    }

    @Test
    void soldMailboxIsEvictedAfterItsNotice() {
        try (TestServer s = start()) {
            s.run("subclaim 1 2 2 4 4", "trust 2 Bob container");
            ClaimDataStore.ClaimData box = s.plugin.getClaimDataStore().get("2");
            box.mailboxOwner = id("Bob");
            box.mailboxContainerLocation = new Location(Bukkit.getWorld("world"), 3, 64, 3);
            String out = s.run("cmd Alice /claim evict mailbox 2");
            assertTrue(out.contains("Eviction notice given to Bob for mailbox #2"), out);
            box.eviction.effectiveAt = now() - 1;
            out = s.run("cmd Alice /claim market", "click Alice 51", "click Alice 10 shift");
            assertTrue(out.contains("[-> Alice] Bob was evicted from mailbox #2."), out);
            assertEquals(id("Alice"), box.mailboxOwner);
            assertTrue(s.run("tp Bob world 3 64 3", "place Bob 3 64 3 STONE").contains("[place] cancelled"));
        }
    }

    @Test
    void evictionNeedsTheOwnerAndARenterAndBypassSkipsTheNotice() {
        try (TestServer s = start()) {
            assertTrue(s.run("cmd Alice /claim evict 1").contains("There is nobody to evict from claim #1."));
            rentOut(s, "1", 5, 5, now() + 60_000L);
            assertTrue(s.run("cmd Carol /claim evict 1").contains("[-> Carol] You don't have permission"));
            assertTrue(s.run("cmd Alice /claim evict").contains("Usage: /claim evict"));
            String out = s.run("perm Alice griefprevention.eviction.bypass true", "cmd Alice /claim evict 1");
            assertTrue(out.contains("Bob was evicted from claim #1."), out);
        }
    }

    @Test
    void abandonAndUntrustAreBlockedWhileListingsAreActive() {
        try (TestServer s = start()) {
            ClaimMarketTest.listSign(s, 5, 64, 5, Map.of("sign.kind", "SELL", "sign.claimId", "1",
                    "sign.ecoKind", "MONEY", "sign.ecoAmt", "1500"));
            String out = s.run("cmd Alice /abandonclaim");
            assertTrue(out.contains("Claim #1 can't be abandoned") && out.contains("Claim #1 [CANCEL]"), out);
            s.run("claim Alice world 30 0 50 20", "tp Alice world 35 64 5");
            ClaimDataStore.RentalData rental = rentOut(s, "2", 35, 5, now() + 60_000L);
            out = s.run("cmd Alice /untrust Bob");
            assertTrue(out.contains("Untrusting Bob here would affect") && out.contains("Claim #2 [EVICT]"), out);
            assertTrue(s.run("cmd Alice /untrust Carol").contains("Untrusted Carol in 1 claim(s)."));
            rental.expiry = now() - 1;
            out = s.run("cmd Alice /abandonclaim", "tick");
            assertTrue(out.contains("Claim abandoned."), out);
            assertTrue(s.plugin.getClaimDataStore().getRental("2").isEmpty());
        }
    }

    @Test
    void ownerMovesARentSignAndTheListingFollows() {
        try (TestServer s = start()) {
            ClaimDataStore.RentalData rental = rentOut(s, "1", 5, 5, now() + 60_000L);
            String out = s.run("cmd Carol /signmove", "rclick Carol 5 64 5");
            assertTrue(out.contains("You need griefprevention.sign.move.rent.other to move that sign."), out);
            out = s.run("cmd Alice /signmove", "cmd Alice /signmove cancel", "rclick Alice 5 64 5");
            assertTrue(out.contains("Sign move cancelled.") && !out.contains("Place a sign"), out);
            out = s.run("cmd Alice /signmove", "rclick Alice 5 64 5", "place Alice 8 64 8 OAK_SIGN", "tick");
            assertTrue(out.contains("The rent sign was moved.") && !out.contains("edits the sign"), out);
            assertEquals(8, rental.signLocation.getBlockX());
            assertTrue(s.plugin.getMarketManager().allListings().stream().allMatch(l -> l.x() == 8));
            assertTrue(s.run("console /signmove").contains("Only players can do that."));
        }
    }
}
