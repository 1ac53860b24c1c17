/*
 * Exercises the claim market menu, its listing editor and the mailbox views through a scripted
 * TestServer, reading results from chat lines and inventory dumps. Listings come from sign blocks
 * carrying persistent data, not from commands. The shared fixture lists four priced entries with
 * distinct areas and listing times, so each filter and sort gives one predictable order of prices.
 * The menu controls sit in the bottom row: 45 previous page, 47 search, 48 back, 49 filter, 50
 * sort, 51 my listings and 53 next page.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimMarketTest {

    @TempDir
    File dir;

    /** Alice's sign at x y z carries the market's sign data and is listed, as a sign listener would. */
    static void listSign(TestServer server, int x, int y, int z, Map<String, String> data) {
        server.run("place Alice " + x + " " + y + " " + z + " OAK_SIGN");
        Block block = Bukkit.getWorld("world").getBlockAt(x, y, z);
        Sign sign = (Sign) block.getState();
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        // Every key is stored as a string under the plugin's namespace, numbers such as the amount
        // included.
        data.forEach((k, v) -> pdc.set(new NamespacedKey(server.plugin, k), PersistentDataType.STRING, v));
        // update writes the changed data back to the block before the market manager reads it.
        sign.update();
        server.plugin.getMarketManager().syncSignBlock(block);
    }

    /** Alice's sign of this kind for the claim at x 64 3, each listed a millisecond after the one before. */
    private static void list(TestServer server, int x, String kind, String claimId, String amount) {
        // Spins until the clock reaches the next millisecond, so no two listings share a time and
        // Newest First has a strict order.
        for (long t = System.currentTimeMillis(); t == System.currentTimeMillis(); ) { }
        // All signs sit at y 64 and z 3, so x alone tells them apart and gives store keys such as
        // world:5:64:3.
        listSign(server, x, 64, 3, Map.of("sign.kind", kind, "sign.claimId", claimId, "sign.ecoAmt", amount,
                "sign.perClick", "1d", "sign.mailbox.parent", "3"));
    }

    /**
     * Alice owns claims 1 (441 blocks, for sale at $1,500), 2 (121 blocks, for rent at $200 a day) and 3 with
     * mailboxes 4 ($50) and 5 ($75) for sale and mailbox 6 sold to Bob. Listed in that order; Bob and Carol join.
     */
    private TestServer market() {
        TestServer server = new TestServer(dir);
        // Claims 4, 5 and 6 are 3-by-3 subclaims of claim 3. Claim 1 spans 21 by 21 (441 blocks)
        // and claim 2 spans 11 by 11 (121 blocks).
        server.run("join Alice", "join Bob", "join Carol", "claim Alice world 0 0 20 20", "claim Alice world 30 0 40 10",
                "claim Alice world 50 0 100 50", "subclaim 3 52 2 54 4", "subclaim 3 56 2 58 4", "subclaim 3 60 2 62 4");
        list(server, 5, "SELL", "1", "1500");
        list(server, 35, "RENT", "2", "200");
        list(server, 53, "MAILBOX", "4", "50");
        list(server, 57, "MAILBOX", "5", "75");
        // Mailbox 6 is marked sold by setting its owner directly with no sign, so it never shows
        // among the priced cards.
        server.plugin.getClaimDataStore().get("6").mailboxOwner = Bukkit.getOfflinePlayer("Bob").getUniqueId();
        return server;
    }

    /** The prices of the market's cards in slot order. */
    private static List<String> prices(String inv) {
        // The non-greedy match runs up to the next separator, so "$200 / 1d" is captured whole.
        return Pattern.compile("Price: (.+?) \\|").matcher(inv).results().map(r -> r.group(1)).toList();
    }

    @Test
    void marketListsASignListing() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5");
            listSign(server, 5, 64, 5, Map.of("sign.kind", "SELL", "sign.claimId", "1", "sign.ecoKind", "MONEY",
                    "sign.ecoAmt", "1500"));
            String out = server.run("cmd Bob /claim market", "inv Bob");
            assertTrue(out.contains("Bob sees \"Claim Market\""), out);
            // Slot 10 holds the first card, and the dump joins lore lines with " | ".
            assertTrue(out.contains("slot 10: GOLD_BLOCK \"Claim #1\" lore: Type: [For Sale] | Claim ID: #1"
                    + " | Seller: Alice | Price: $1,500"), out);
        }
    }

    @Test
    void filtersCycleForwardAndBack() {
        try (TestServer server = market()) {
            server.run("cmd Bob /claim market");
            // Each row gives the filter reached by one more left click, the expected prices and
            // extra text that must appear. Mailbox 6 appears under Send Gift / Letter because the
            // viewer owns it, and My Listings is empty for a viewer with no listings.
            String[][] expected = {{"Claims For Rent", "[$200 / 1d]", ""}, {"Claims For Sale", "[$1,500]", ""},
                    {"Mailboxes For Sale", "[$75, $50]", ""}, {"Send Gift / Letter", "[]", "Bob's Mailbox (Claim #3)"},
                    {"My Listings", "[]", ""}, {"All Available", "[$75, $50, $200 / 1d, $1,500]", ""}};
            for (String[] e : expected) {
                String out = server.run("click Bob 49 left", "inv Bob");
                assertTrue(out.contains("Filter: " + e[0]) && out.contains(e[2]), out);
                assertEquals(e[1], prices(out).toString());
            }
            // A right click steps backwards, so from All Available it goes to My Listings.
            assertTrue(server.run("click Bob 49 right", "inv Bob").contains("Filter: My Listings"));
        }
    }

    @Test
    void eachSortOrdersItsWay() {
        try (TestServer server = market()) {
            server.run("cmd Bob /claim market");
            // Price sorts treat "$200 / 1d" as 200. Largest Area puts 441 blocks before 121, then
            // the two 9-block mailboxes with $50 ahead of $75. Newest First reverses the listing
            // order.
            String[][] expected = {{"Lowest Price", "[$50, $75, $200 / 1d, $1,500]"},
                    {"Highest Price", "[$1,500, $200 / 1d, $75, $50]"},
                    {"Largest Area", "[$1,500, $200 / 1d, $50, $75]"}, {"Newest First", "[$75, $50, $200 / 1d, $1,500]"}};
            for (String[] e : expected) {
                String out = server.run("click Bob 50 left", "inv Bob");
                assertTrue(out.contains("Sort: " + e[0]), out);
                assertEquals(e[1], prices(out).toString());
            }
        }
    }

    @Test
    void searchBySignInputAndClearIt() {
        try (TestServer server = market()) {
            // The search text arrives through sign input and matches only the two mailbox
            // listings. The query is echoed in the title.
            String out = server.run("cmd Bob /claim market", "click Bob 47 left", "signinput Bob MAILBOX", "inv Bob");
            assertTrue(out.contains("Bob sees \"Claim Market - \"MAILBOX\"\""), out);
            assertEquals("[$75, $50]", prices(out).toString());
            // A right click on search clears it and brings back all four.
            out = server.run("click Bob 47 right", "inv Bob");
            assertTrue(out.contains("Bob sees \"Claim Market\""), out);
            assertEquals(4, prices(out).size());
        }
    }

    @Test
    void pagesOf28() {
        try (TestServer server = market()) {
            // 25 more sale listings at x 6..30 make 29 in all, one more than a page of 28.
            for (int x = 6; x < 31; x++) {
                list(server, x, "SELL", "1", "10");
            }
            String out = server.run("cmd Bob /claim market", "inv Bob");
            assertTrue(out.contains("Next Page »\" lore: Page 2/2") && !out.contains("« Previous Page"), out);
            assertEquals(28, prices(out).size());
            out = server.run("click Bob 53 left", "inv Bob");
            // The lone card on page 2 is the first listing made, which the default order puts
            // last.
            assertEquals(List.of("$1,500"), prices(out));
            assertTrue(out.contains("« Previous Page\" lore: Page 1/2") && !out.contains("Next Page"), out);
            // Slot 45 goes back to a full first page.
            assertEquals(28, prices(server.run("click Bob 45 left", "inv Bob")).size());
        }
    }

    @Test
    void backOpensTheMainMenu() {
        try (TestServer server = market()) {
            String out = server.run("cmd Bob /claim market", "click Bob 48 left", "inv Bob");
            // Back opens the main Claims menu, where slot 11 reopens the market and slot 13 opens
            // Your Claims.
            assertTrue(out.contains("Bob sees \"Claims\"") && out.contains("slot 11: EMERALD \"Claim Market\""), out);
            assertTrue(server.run("click Bob 11 left", "inv Bob").contains("Bob sees \"Claim Market\""));
            assertTrue(server.run("click Bob 48 left", "click Bob 13 left", "inv Bob").contains("Bob sees \"Your Claims\""));
        }
    }

    @Test
    void rightClickTeleportsUnlessTheListingForbidsIt() {
        try (TestServer server = market()) {
            server.run("cmd Bob /claim market");
            int slot = server.slot("Bob", "Claim #1");
            assertTrue(server.run("click Bob " + slot + " right").contains("[-> Bob] Teleported to claim #1."));
            // A listing's store key is world:x:y:z of its sign. Turning teleport off must also
            // remove the teleport hint from the card.
            server.plugin.getMarketManager().store().get("world:5:64:3").allowTeleport(false);
            // The market is reopened so the card is rebuilt with the new setting.
            String out = server.run("cmd Bob /claim market", "inv Bob", "click Bob " + slot + " right");
            assertTrue(out.contains("You can't teleport to this listing.") && !out.contains("Teleported"), out);
            String card = out.lines().filter(l -> l.contains("$1,500")).findFirst().orElseThrow();
            assertFalse(card.contains("Right-click to teleport"), card);
        }
    }

    @Test
    void manageMyListingsShowsOwnRowsGroupsMailboxesAndGoesBack() {
        try (TestServer server = market()) {
            String out = server.run("cmd Alice /claim market", "click Alice 51 left", "inv Alice");
            assertTrue(out.contains("Alice sees \"Listed Claims\""), out);
            assertTrue(out.contains("slot 10: CLOCK \"Claim #2\" lore: Claim ID: #2 | Type: Rental"), out);
            assertTrue(out.contains("slot 11: GOLD_BLOCK \"Claim #1\" lore: Claim ID: #1 | Type: Claim For Sale"), out);
            // The three mailboxes of claim 3 are grouped into one stack of three, and the sold one
            // is counted too.
            assertTrue(out.contains("slot 12: ENDER_CHEST x3 \"Claim #3 (3 Mailboxes)\" lore: Claim ID: #3"
                    + " | Total Mailboxes: 3 |   • For Sale: 2 |   • Sold: 1"), out);
            out = server.run("click Alice 12 left", "inv Alice");
            assertTrue(out.contains("Alice sees \"Mailboxes in Claim #3\""), out);
            assertTrue(out.contains("\"Claim #3 (Mailbox For Sale)\" lore: Claim ID: #3 | Mailbox: #4"), out);
            assertTrue(out.contains("\"Claim #3 (Mailbox For Sale)\" lore: Claim ID: #3 | Mailbox: #5"), out);
            assertTrue(out.contains("\"Claim #3 (Bob's Mailbox)\" lore: Claim ID: #3 | Mailbox: #6"), out);
            assertTrue(server.run("click Alice 48 left", "inv Alice").contains("Alice sees \"Listed Claims\""));
            assertTrue(server.run("click Alice 48 left", "inv Alice").contains("Alice sees \"Claim Market\""));
            // A player with no listings sees no claim rows here.
            assertFalse(server.run("cmd Bob /claim market", "click Bob 51 left", "inv Bob").contains("Claim #"));
        }
    }

    @Test
    void listedClaimsCancelTakesTwoShiftClicks() {
        try (TestServer server = market()) {
            server.run("cmd Alice /claim market", "click Alice 51 left");
            // The first shift-click only asks for confirmation. The second removes the listing and
            // its sign, which leaves air at 5,64,3.
            assertTrue(server.run("click Alice 11 shift", "inv Alice").contains("Shift-click again to confirm [CANCEL]"));
            assertTrue(server.run("click Alice 11 shift").contains("The listing of claim #1 was removed."));
            assertFalse(server.run("inv Alice").contains("\"Claim #1\""));
            assertTrue(server.run("block 5 64 3").contains("AIR"));
        }
    }

    @Test
    void listedClaimsRightClickTeleports() {
        try (TestServer server = market()) {
            server.run("cmd Alice /claim market", "click Alice 51 left");
            assertTrue(server.run("click Alice 10 right").contains("Teleported to claim #2."));
            server.run("cmd Alice /claim market", "click Alice 51 left");
            assertTrue(server.run("click Alice 12 right").contains("Teleported to claim #3."));
        }
    }

    /** Alice's editor of the claim 1 listing, opened by shift-clicking its market card. */
    private void openEditor(TestServer server) {
        server.run("cmd Alice /claim market");
        // The lister's own card opens its editor on a shift-click.
        server.run("click Alice " + server.slot("Alice", "Claim #1") + " shift");
    }

    @Test
    void editorTogglesVisibility() {
        try (TestServer server = market()) {
            openEditor(server);
            // Slot 11 toggles visibility, and a hidden listing disappears from another player's
            // market.
            assertTrue(server.run("click Alice 11 left").contains("Claim #1 is now hidden from the market."));
            assertFalse(server.run("cmd Bob /claim market", "inv Bob").contains("$1,500"));
            assertTrue(server.run("click Alice 11 left").contains("Claim #1 now shows on the market."));
            assertTrue(server.run("cmd Bob /claim market", "inv Bob").contains("$1,500"));
        }
    }

    @Test
    void editorTogglesTeleport() {
        try (TestServer server = market()) {
            openEditor(server);
            String out = server.run("click Alice 12 left", "inv Alice");
            assertTrue(out.contains("Buyers may no longer teleport to claim #1 from the market."), out);
            // When teleport is disabled, the slot 12 icon turns into a barrier.
            assertTrue(out.contains("slot 12: BARRIER \"Allow Market Teleport\" lore: Listing Setting: Disabled"), out);
            assertTrue(server.run("click Alice 12 left").contains("Buyers may now teleport to claim #1 from the market."));
        }
    }

    @Test
    void editorSetsTheNoteInChatAndClearsIt() {
        try (TestServer server = market()) {
            openEditor(server);
            // Slot 14 asks for the note in chat, at most 60 characters. A right click on it clears
            // the note.
            assertTrue(server.run("click Alice 14 left").contains("(at most 60 characters)"));
            assertTrue(server.run("chat Alice Sea view").contains("Listing note saved."));
            assertTrue(server.run("inv Alice").contains("Current Note: | \"Sea view\""));
            assertTrue(server.run("cmd Bob /claim market", "inv Bob").contains("\"Sea view\""));
            assertTrue(server.run("click Alice 14 right").contains("Listing note cleared."));
            assertTrue(server.run("inv Alice").contains("Current Note: None"));
        }
    }

    @Test
    void editorRemovesOnTheSecondClick() {
        try (TestServer server = market()) {
            openEditor(server);
            // The first click turns the button into a confirm, and the second removes the listing
            // and returns to the market.
            assertTrue(server.run("click Alice 16 left", "inv Alice").contains("\"Confirm Remove Listing\""));
            String out = server.run("click Alice 16 left", "inv Alice");
            assertTrue(out.contains("The listing of claim #1 was removed.") && out.contains("Alice sees \"Claim Market\""));
            assertFalse(out.contains("$1,500"), out);
            assertTrue(server.run("block 5 64 3").contains("AIR"));
        }
    }

    @Test
    void removelistingRemovesAndRefusesAStranger() {
        try (TestServer server = market()) {
            // Only the listing's owner may remove it, and a second removal finds nothing to
            // remove.
            assertTrue(server.run("cmd Bob /claim removelisting 1").contains("You don't have permission"));
            assertTrue(server.run("cmd Alice /claim removelisting 1").contains("The listing of claim #1 was removed."));
            assertTrue(server.run("cmd Alice /claim removelisting 1").contains("No listing for 1."));
        }
    }

    @Test
    void marketYmlKeepsTheChangesAfterARestart() {
        try (TestServer server = market()) {
            openEditor(server);
            // Price, visibility, teleport and note all change in one session before the server
            // closes.
            server.run("click Alice 10 left", "signinput Alice 2500", "click Alice 11 left", "click Alice 12 left",
                    "click Alice 14 left", "chat Alice Sea view");
        }
        try (TestServer server = new TestServer(dir)) {
            // A new server over the same folder reads the saved market back. Stepping the filter
            // back to My Listings brings up the hidden claim.
            server.run("join Alice", "cmd Alice /claim market", "click Alice 49 right");
            server.run("click Alice " + server.slot("Alice", "Claim #1") + " shift");
            assertTrue(server.run("inv Alice").contains("Price: $2,500 | Sign: world @ 5, 64, 3 | Seller: Alice"
                    + " | Market Visibility: Hidden | Market Teleport: Disabled | Note: \"Sea view\""));
        }
    }

    @Test
    void marketTurnedOffInConfigIsRefused() throws Exception {
        File config = new File(dir, "plugins/GPExpansion/config.yml");
        Files.createDirectories(config.getParentFile().toPath());
        // The config is written before the server starts, so the market is off from the first
        // load.
        Files.writeString(config.toPath(), "market:\n  enabled: false\n");
        try (TestServer server = new TestServer(dir)) {
            String out = server.run("join Bob", "cmd Bob /claim market", "inv Bob");
            assertTrue(out.contains("The claim market is turned off.") && !out.contains("Claim Market"), out);
        }
    }

    @Test
    void editorSetsThePriceBySignInputRefusingBadOnesWithTheirReason() {
        try (TestServer server = market()) {
            openEditor(server);
            // Bad inputs state their reason: 0.004 rounds to 0.00 and so counts as zero, 3b
            // exceeds the 2b cap, and a trailing L is refused. "$1,000" is accepted, and 12.345
            // rounds to $12.35.
            Map<String, String> answers = Map.of("abc", "Invalid amount.", "0", "Price must be greater than zero.",
                    "0.004", "Price must be greater than zero.",
                    "3b", "Price cannot exceed 2b.", "500L", "Invalid amount.", "$1,000", "is now $1,000.",
                    "12.345", "is now $12.35.", "2b", "is now $2,000,000,000.");
            answers.forEach((input, answer) -> assertTrue(
                    server.run("click Alice 10 left", "signinput Alice " + input).contains(answer), input));
            assertTrue(server.run("click Alice 10 left", "signinput Alice 2.5k")
                    .contains("The price of claim #1 is now $2,500."));
            assertTrue(server.run("inv Alice").contains("Current Price: $2,500"));
            assertTrue(server.run("block 5 64 3").contains("front:  |  | $2,500 | "));
        }
    }

    @Test
    void hiddenAndRentedListingsShowOnlyToThoseWhoMaySeeThem() {
        try (TestServer server = market()) {
            server.plugin.getMarketManager().store().get("world:5:64:3").hidden(true);
            // Claim 1's listing is hidden, and claim 2 is rented to the second player for one
            // minute.
            server.plugin.getClaimDataStore().get("2").rental = new codes.castled.gpexpansion.storage.ClaimDataStore
                    .RentalData(Bukkit.getOfflinePlayer("Bob").getUniqueId(), System.currentTimeMillis() + 60000, null);
            // The renter sees his own rental, marked as his, but not the hidden sale.
            assertEquals("[$75, $50, $200 / 1d]", prices(server.run("cmd Bob /claim market", "inv Bob")).toString());
            assertTrue(server.run("inv Bob").contains("Currently Rented by You"));
            // A third player sees neither the rental nor the hidden sale.
            assertEquals("[$75, $50]", prices(server.run("cmd Carol /claim market", "inv Carol")).toString());
            String admin = server.run("op Carol", "cmd Carol /claim market", "inv Carol");
            // As an operator, that player sees the hidden sale with a note, but still not the
            // rented claim.
            assertEquals("[$75, $50, $1,500]", prices(admin).toString());
            assertTrue(admin.contains("[Hidden from public market]"), admin);
            // The owner, on My Listings, sees all four.
            String own = server.run("cmd Alice /claim market", "click Alice 49 right", "inv Alice");
            assertEquals("[$75, $50, $200 / 1d, $1,500]", prices(own).toString());
        }
    }
}
