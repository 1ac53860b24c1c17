/*
 * Checks market signs from start to finish. Owners write [Rent], [Sell] and [Mailbox] signs in
 * their own claims, and these become listings in /claim market. Other players pay for them with
 * money, levels, held items or claim blocks by right-clicking and confirming in chat. Results are
 * read from console output, balances and the claim data store.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketSignsTest {

    @TempDir
    File dir;

    /** Alice owns claims #1 (0..9) and #2 (20..29); Bob is a second player. */
    private TestServer server() {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "claim Alice world 0 0 9 9", "claim Alice world 20 0 29 9");
        return server;
    }

    @Test
    void ownersSignsBecomeListingsAndBadOnesAreRefused() {
        try (TestServer server = server()) {
            // [Rent]|100|1d|2d means $100 per 1d, rentable at most 2d ahead. '$1,500' is a valid
            // price and 'lots' is not, and Bob may not write a sign in Alice's claim.
            String out = server.run("place Alice 1 64 1 OAK_SIGN", "sign Alice 1 64 1 [Rent]|100|1d|2d",
                    "place Alice 21 64 1 OAK_SIGN", "sign Alice 21 64 1 [Sell]|$1,500",
                    "place Alice 5 64 5 CHEST", "place Alice 5 65 5 OAK_SIGN", "sign Alice 5 65 5 [Mailbox]|50",
                    "place Alice 2 64 2 OAK_SIGN", "sign Alice 2 64 2 [Sell]|lots", "sign Bob 2 64 2 [Sell]|10",
                    "cmd Bob /claim market", "inv Bob");
            assertTrue(out.contains("[sign] world 1 64 1: [For Rent] | Claim #1 | $100/1d | max 2d"), out);
            assertTrue(out.contains("That price won't do: Invalid amount."), out);
            assertTrue(out.contains("[-> Bob] Market signs go inside a claim you own."), out);
            assertTrue(out.contains("\"Mailbox in Claim #1\" lore: Type: [Mailbox For Sale]"), out);
            assertTrue(out.contains("\"Claim #2\" lore: Type: [For Sale]"), out);
            assertTrue(out.contains("\"Claim #1\" lore: Type: [For Rent]"), out);
        }
    }

    @Test
    void rentsExtendUpToTheCapAndASaleHandsTheClaimOver() {
        try (TestServer server = server()) {
            server.run("place Alice 1 64 1 OAK_SIGN", "sign Alice 1 64 1 [Rent]|100|1d|2d",
                    "place Alice 21 64 1 OAK_SIGN", "sign Alice 21 64 1 [Sell]|1900", "money Bob 2000");
            // Bob starts with $2,000. The first two rents cost $100 each and reach the 2d cap, so
            // the third is refused. As renter he may build in claim 1, and cancelling the sale
            // leaves him $1,800.
            String out = server.run("rclick Bob 1 64 1", "chat Bob confirm", "rclick Bob 1 64 1", "chat Bob confirm",
                    "rclick Bob 1 64 1", "chat Bob confirm", "place Bob 3 64 3 STONE",
                    "rclick Bob 21 64 1", "chat Bob cancel", "money Bob",
                    "cmd Bob /claim market");
            // slot runs its own inv first, so that output is not in this result. At $1,800 the
            // market purchase fails. money Bob 100 adds to the balance, giving $1,900, and the
            // sign purchase then succeeds.
            out += server.run("click Bob " + server.slot("Bob", "Claim #2") + " left", "chat Bob confirm", "money Bob 100",
                    "rclick Bob 21 64 1", "chat Bob confirm", "money Bob", "money Alice", "claims");
            assertTrue(out.contains("You rent claim #1 for the next 1d.\n"), out);
            assertTrue(out.contains("That would rent it for more than 2d ahead."), out);
            assertTrue(out.contains("[place] world 3 64 3 is now STONE"), out);
            assertTrue(out.contains("Cancelled.\nBob has $1,800.00"), out);
            assertTrue(out.contains("You can't pay $1,900.\nBob has $1,900.00"), out);
            assertTrue(out.contains("You bought claim #2 for $1,900."), out);
            // Alice's $2,100 is the two rents (2 × 100) plus the $1,900 sale.
            assertTrue(out.contains("Bob has $0.00\nAlice has $2,100.00"), out);
            assertTrue(out.contains("#2 owner=Bob"), out);
        }
    }

    @Test
    void withoutAnEconomyMoneyPaymentsAreRefused() {
        try (TestServer server = server()) {
            server.run("place Alice 21 64 1 OAK_SIGN", "sign Alice 21 64 1 [Sell]|100", "money Bob 100");
            // Vault goes away after the sign is written, so the listing exists but there is
            // nothing to charge the price through.
            server.server.getPluginManager().disablePlugin(server.server.getPluginManager().getPlugin("Vault"));
            String out = server.run("rclick Bob 21 64 1", "chat Bob confirm", "money Bob", "claims");
            assertTrue(out.contains("Money payments need an economy plug-in.\nBob has $100.00"), out);
            assertTrue(out.contains("#2 owner=Alice"), out);
        }
    }

    @Test
    void levelsAndItemsMoveOnlyWhenThePayerHasThem() {
        try (TestServer server = server()) {
            // Alice holds a diamond while writing '2 items', so the price is two of that item.
            // '3L' means three levels and '50 blocks' means claim blocks. Bob's 2 levels, one
            // diamond and 40 blocks each fall short.
            server.run("place Alice 1 64 1 OAK_SIGN", "sign Alice 1 64 1 [Rent]|3L|1d",
                    "hold Alice DIAMOND", "place Alice 21 64 1 OAK_SIGN", "sign Alice 21 64 1 [Rent]|2 items|1d",
                    "hold Alice air", "xp Bob 2", "give Bob DIAMOND", "claim Alice world 40 0 49 9",
                    "place Alice 41 64 1 OAK_SIGN", "sign Alice 41 64 1 [Rent]|50 blocks|1d", "claimblocks Bob 40");
            String out = server.run("rclick Bob 1 64 1", "chat Bob confirm", "rclick Bob 21 64 1", "chat Bob confirm",
                    "xp Bob 1", "give Bob DIAMOND", "rclick Bob 1 64 1", "chat Bob confirm",
                    "rclick Bob 21 64 1", "chat Bob confirm", "xp Bob", "xp Alice", "inv Bob", "inv Alice",
                    "rclick Bob 41 64 1", "chat Bob confirm", "claimblocks Bob 100", "rclick Bob 41 64 1",
                    "chat Bob confirm", "claimblocks Bob 100");
            assertTrue(out.contains("You can't pay 3 Levels."), out);
            assertTrue(out.contains("You can't pay 2 Diamond."), out);
            // Paying exactly 3 levels leaves Bob at level 0 with no points, and Alice gains the 3.
            assertTrue(out.contains("Bob has level 0 (0 points)\nAlice has level 3"), out);
            assertTrue(out.contains("held: 0)\nAlice's own inventory (slots 0-8: hotbar, held: 0)\nslot 0: DIAMOND x2"),
                    out);
            // With 40 blocks the 50-block rent is refused. Once Bob has 100 it goes through and 50
            // remain.
            assertTrue(out.contains("You can't pay 50 blocks.\nBob has 100 claim blocks left"), out);
            assertTrue(out.contains("You rent claim #3 for the next 1d.\nBob has 50 claim blocks left"), out);
        }
    }

    @Test
    void mailboxSignsRecordTheirContainerAndOwner() {
        try (TestServer server = server()) {
            // One sign sits above its chest and the other beside its barrel. The barrel's sign has
            // no price and is never bought, so it stays Alice's.
            server.run("place Alice 5 64 5 CHEST", "place Alice 5 65 5 OAK_SIGN", "sign Alice 5 65 5 [Mailbox]|50",
                    "place Alice 7 64 7 BARREL", "place Alice 7 64 8 OAK_SIGN", "sign Alice 7 64 8 [Mailbox]",
                    "money Bob 50", "rclick Bob 5 65 5", "chat Bob confirm");
            var ds = server.plugin.getClaimDataStore();
            // Mailbox ids are 'v:', the world's UID, then the container's x:y:z, not the sign's.
            String v = "v:" + server.server.getWorld("world").getUID() + ":";
            assertEquals("Bob", server.server.getOfflinePlayer(ds.getMailboxOwner(v + "5:64:5").get()).getName());
            assertEquals("Alice", server.server.getOfflinePlayer(ds.getMailboxOwner(v + "7:64:7").get()).getName());
            // The stored sign location is the sign's own block: z 5 above the chest, and z 8
            // beside the barrel at z 7.
            assertEquals(5, ds.getMailboxSignLocation(v + "5:64:5").get().getBlockZ());
            assertEquals(8, ds.getMailboxSignLocation(v + "7:64:7").get().getBlockZ());
            ds.load();
            assertEquals(64, ds.getMailboxContainerLocation(v + "5:64:5").get().getBlockY());
            assertTrue(server.run("block 5 65 5").contains("[Mailbox] | Bob"));
        }
    }
}
