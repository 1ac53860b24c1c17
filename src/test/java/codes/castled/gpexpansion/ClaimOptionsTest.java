/*
 * Drives a simulated server through text commands to check the claim options menu: global settings
 * that survive a restart and show in the market, a setup wizard that lists a claim for rent,
 * ending that wizard by "cancel" or by quitting, and giving a claim away with and without a fee.
 * Each test opens a TestServer on the JUnit temporary directory, runs scripted steps and asserts
 * on the text those steps return. Closing one server and opening another on the same directory is
 * how persistence is checked. The helpers find menu buttons by their label through server.slot
 * rather than by fixed slot numbers.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimOptionsTest {

    /**
     * JUnit gives each test a fresh directory, and both servers in the restart test read and write
     * their data there, so the second one sees what the first saved.
     */
    @TempDir
    File dir;

    /** Alice opens the global claim settings of the claim she stands in. */
    private static void openSettings(TestServer server) {
        server.run("join Alice", "tp Alice world 5 64 5", "cmd Alice /claim options");
        // Looking the button up by label keeps the helper working if the menu moves it to another
        // slot.
        server.run("click Alice " + server.slot("Alice", "Global claim settings"));
    }

    @Test
    void globalClaimSettingsAreKeptAfterRestartAndShownInTheMarket() {
        try (TestServer server = new TestServer(dir)) {
            server.run("claim Alice world 0 0 20 20");
            openSettings(server);
            // The second server checks what these steps stored: slot 10 shows the held
            // DIAMOND_BLOCK, the two chat lines are the name and description, the position 6 70 7
            // that Alice moved to before clicking 16 is kept, and the lore reads Public. The
            // [Sell] sign at price 100 lists the claim so that Bob can find its card in the
            // market.
            server.run("hold Alice DIAMOND_BLOCK", "click Alice 10", "click Alice 12", "chat Alice My Home",
                    "click Alice 14", "chat Alice A quiet place", "tp Alice world 6 70 7", "click Alice 16",
                    "click Alice 22", "place Alice 1 64 1 OAK_SIGN", "sign Alice 1 64 1 [Sell]|100");
        }
        // The first server is closed when its try block ends, so this second one on the same
        // directory is the restart; no claim is made again here.
        try (TestServer server = new TestServer(dir)) {
            openSettings(server);
            String inv = server.run("inv Alice");
            assertTrue(inv.contains("slot 10: DIAMOND_BLOCK"), inv);
            assertTrue(inv.contains("My Home") && inv.contains("A quiet place") && inv.contains("6 70 7"), inv);
            assertTrue(inv.contains("lore: Public"), inv);
            server.run("join Bob", "cmd Bob /claim market");
            String card = server.run("inv Bob");
            assertTrue(card.contains("slot 10: DIAMOND_BLOCK \"My Home\"") && card.contains("A quiet place"), card);
            // A right click on the card moves Bob to the stored point; comparing block coordinates
            // ignores any fractional position.
            server.run("click Bob 10 right");
            Location at = server.server.getPlayer("Bob").getLocation();
            assertEquals("6 70 7", at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        }
    }

    /** Alice opens the setup wizard in the claim she stands in and answers it. */
    private static String wizard(TestServer server, String... answers) {
        server.run("cmd Alice /claim options");
        server.run("click Alice " + server.slot("Alice", "Setup wizards"));
        // Every answer becomes one chat line from Alice, all sent in one run call, and callers
        // assert on the combined output.
        return server.run(java.util.Arrays.stream(answers).map(a -> "chat Alice " + a).toArray(String[]::new));
    }

    @Test
    void setupWizardListsAClaimThatOthersRent() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5");
            assertTrue(wizard(server, "rent", "100", "1d", "2d").contains("Your sign for #1 is set up."));
            // Bob right-clicks the spot where Alice stood when she ran the wizard, because that is
            // where the rent sign was set up; his balance goes from 500 to 500 − 100 = 400.
            String out = server.run("money Bob 500", "rclick Bob 5 64 5", "chat Bob confirm", "money Bob");
            assertTrue(out.contains("You rent claim #1 for the next 1d.") && out.contains("Bob has $400.00"), out);
        }
    }

    @Test
    void cancelAndQuittingEndTheWizard() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5");
            // After "cancel", the reply "100" is shown as ordinary chat straight after
            // "Cancelled.", so the wizard no longer reads it.
            assertTrue(wizard(server, "sell", "cancel", "100").contains("Cancelled.\n<Alice> 100"));
            wizard(server, "sell");
            server.run("quit Alice", "join Alice");
            // Quitting mid-wizard ends it as well: after rejoining, "100" is plain chat and no
            // sign appears at 5 64 5, which stays AIR.
            assertTrue(server.run("chat Alice 100", "block 5 64 5").contains("<Alice> 100\nworld 5 64 5: AIR"));
        }
    }

    /** The player, standing at x z, asks to give the claim there to the recipient. */
    private static String give(TestServer server, String player, int x, int z, String recipient) {
        server.run("tp " + player + " world " + x + " 64 " + z, "cmd " + player + " /claim options");
        return server.run("click " + player + " " + server.slot(player, "Give claim"), "chat " + player + " " + recipient);
    }

    @Test
    void givesClaimsWithoutAndWithFee() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "perm Alice griefprevention.transferclaim true",
                    "claim Alice world 0 0 9 9", "claim Alice world 20 20 29 29", "claimblocks Bob 1000");
            give(server, "Alice", 5, 5, "Bob");
            // Both messages must appear: Alice's confirmation and the one sent to Bob.
            String out = server.run("click Alice 11", "tick");
            assertTrue(out.contains("You gave claim 1 to Bob.") && out.contains("[-> Bob] Alice gave you claim 1."), out);
            server.run("click Alice " + server.slot("Alice", "Claim #2"));
            // With the fee at 50 and a balance of 80, the transfer leaves Alice 80 − 50 = 30.
            server.run("gpconfig transferClaimPrice 50", "money Alice 80");
            give(server, "Alice", 25, 25, "Bob");
            out = server.run("click Alice 11", "money Alice");
            assertTrue(out.contains("You gave claim 2 to Bob for $50.00.") && out.contains("Alice has $30.00"), out);
            assertTrue(server.run("claims").contains("#2 owner=Bob"));
        }
    }

    @Test
    void refusesSelfUnknownNotOwnerAndSubdivision() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "perm Alice griefprevention.transferclaim true",
                    "perm Bob griefprevention.transferclaim true", "claim Alice world 0 0 20 20", "subclaim 1 10 10 15 15");
            // Four refusals in turn: giving to the current owner, giving to an unknown name, a
            // non-owner who holds the transfer permission, and a request made from inside the
            // subdivision at 10..15.
            assertTrue(give(server, "Alice", 5, 5, "Alice").contains("Alice already owns this claim."));
            assertTrue(give(server, "Alice", 5, 5, "Nobody").contains("Player not found"));
            server.run("tp Bob world 5 64 5", "cmd Bob /claim options");
            // Bob has the transfer permission, so this refusal comes from ownership, not from
            // permissions.
            assertTrue(server.run("click Bob " + server.slot("Bob", "Give claim")).contains("Only the claim's owner"));
            server.run("tp Alice world 12 64 12", "cmd Alice /claim options");
            // The point 12 12 lies in the subdivision, so the claim found there is the
            // subdivision, and giving it is refused.
            assertTrue(server.run("click Alice " + server.slot("Alice", "Give claim")).contains("not a subdivision"));
        }
    }
}
