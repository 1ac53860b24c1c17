/*
 * Exercises mailboxes: a [Mailbox] sign over a chest is sold to a player, and others then send
 * gifts or letters to it from the market. The tests check that the owner is told online or on
 * join, that a full chest refuses mail, that the owner can stop remote mail, and that the chest is
 * protected from strangers, the claim owner, single breaks and explosions. Most tests start from
 * mailbox(), which leaves an open server that the test closes with try-with-resources. On the
 * market card in slot 10, a left click sends a gift, a right click a letter, and the owner's shift
 * click toggles remote mail.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailboxTest {

    @TempDir
    File dir;

    /** Alice's mailbox sign over a chest at 5 64 5 in her claim, bought by Bob; Carol is a third player. */
    private TestServer mailbox() {
        // The server is returned open, and the caller must close it.
        TestServer server = new TestServer(dir);
        // The price is 50 and Bob holds exactly 50, so the purchase succeeds and his balance is
        // spent.
        server.run("join Alice", "join Bob", "join Carol", "claim Alice world 0 0 20 20", "place Alice 5 64 5 CHEST",
                "place Alice 5 65 5 OAK_SIGN", "sign Alice 5 65 5 [Mailbox]|50", "money Bob 50", "rclick Bob 5 65 5",
                "chat Bob confirm");
        return server;
    }

    /** The player opens the market on its "Send Gift / Letter" filter; Bob's mailbox is the card in slot 10. */
    static String[] sendMail(String player) {
        // The steps are returned, not run, so each test passes them to server.run itself; the
        // filter needs two right clicks on slot 49.
        return new String[] {"cmd " + player + " /claim market", "click " + player + " 49 right",
            "click " + player + " 49 right"};
    }

    @Test
    void giftFromMarketTellsOwnerOnlineOrOnJoin() {
        try (TestServer server = mailbox()) {
            server.run("give Carol DIAMOND 5");
            server.run(sendMail("Carol"));
            // Carol's hotbar slot 0 is raw slot 54 below the 27 deposit slots.
            String out = server.run("click Carol 10", "inv Carol", "click Carol 54 shift", "close Carol", "block 5 64 5");
            // A gift opens a deposit inventory with this title, and its contents go into the chest
            // below the sign.
            assertTrue(out.contains("Carol sees \"Gift for mailbox 5,64,5\""), out);
            assertTrue(out.contains("[-> Bob] Carol sent you a gift (mailbox 5,64,5)."), out);
            assertTrue(out.contains("slot 0: DIAMOND x5"), out);
            server.run("quit Bob", "give Carol EMERALD");
            server.run(sendMail("Carol"));
            // Bob is offline when the emerald arrives; the "tick 60" after his join gives the
            // pending-mail notice time to show in the output.
            out = server.run("click Carol 10", "click Carol 54 shift", "close Carol", "join Bob", "tick 60");
            assertTrue(out.contains("[-> Bob] You have 1 new mail in your mailboxes."), out);
        }
    }

    @Test
    void letterByChatLandsAndFullMailboxRefusesIt() {
        try (TestServer server = mailbox()) {
            server.run(sendMail("Carol"));
            String out = server.run("click Carol 10 right", "chat Carol Hello Bob", "block 5 64 5");
            assertTrue(out.contains("[-> Carol] Your letter to Bob was delivered."), out);
            assertTrue(out.contains("[-> Bob] Carol sent you a letter (mailbox 5,64,5)."), out);
            // A letter arrives as a named PAPER in the first free chest slot.
            assertTrue(out.contains("slot 0: PAPER \"✉ Letter from Carol\""), out);
            // Bob fills the 26 slots left with his 26 stacks of dirt.
            server.run("give Bob DIRT 1664", "rclick Bob 5 64 5");
            // Raw slots 27 to 62 are Bob's 36 inventory slots below the chest's 27. Shift clicking
            // each moves the 1664 dirt, which is 26 stacks of 64, into the 26 slots the letter
            // left free.
            server.run(IntStream.rangeClosed(27, 62).mapToObj(i -> "click Bob " + i + " shift").toArray(String[]::new));
            server.run("close Bob");
            server.run(sendMail("Carol"));
            // Both a new letter and a gift put in directly are tried against the full chest.
            out = server.run("click Carol 10 right", "chat Carol Hello again", "give Carol DIAMOND", "rclick Carol 5 64 5",
                    "click Carol 54 shift", "close Carol", "inv Carol");
            assertTrue(out.contains("[-> Carol] Bob's mailbox is full."), out);
            // The gift that does not fit comes back.
            assertTrue(out.contains("slot 0: DIAMOND") && !out.contains("sent you a gift"), out);
        }
    }

    @Test
    void ownerOpensOwnMailboxFromMarket() {
        try (TestServer server = mailbox()) {
            server.run("give Carol DIAMOND", "rclick Carol 5 64 5", "click Carol 54 shift", "close Carol");
            server.run(sendMail("Bob"));
            String out = server.run("click Bob 10", "inv Bob");
            // The owner gets the real chest, 27 slots, holding the diamond that Carol deposited.
            assertTrue(out.contains("Bob sees \"Chest\" (27 slots)\nslot 0: DIAMOND"), out);
        }
    }

    @Test
    void acceptToggleStopsRemoteMail() {
        try (TestServer server = mailbox()) {
            server.run(sendMail("Bob"));
            String out = server.run("click Bob 10 shift");
            // The shift click flips the setting, and once it is off, Bob's mailbox no longer
            // appears in Carol's market view.
            assertTrue(out.contains("[-> Bob] Mailbox 5,64,5 no longer accepts remote mail."), out);
            server.run(sendMail("Carol"));
            assertFalse(server.run("inv Carol").contains("Bob's Mailbox"));
        }
    }

    @Test
    void strangersCannotBreakOrOpenTheMailboxContainer() {
        try (TestServer server = mailbox()) {
            // Build trust does not let Carol break the chest, the claim owner is also refused
            // while a buyer holds the box, and Carol's right click still gets the gift view, not
            // the chest.
            String out = server.run("trust 1 Carol build", "break Carol 5 64 5", "break Alice 5 64 5",
                    "rclick Carol 5 64 5", "inv Carol");
            assertTrue(out.contains("[-> Carol] This mailbox belongs to someone else.\n[break] cancelled"), out);
            // The claim's owner must evict the buyer first.
            assertTrue(out.contains("[-> Alice] This mailbox was sold: evict its owner first"), out);
            assertTrue(out.contains("Carol sees \"Gift for mailbox 5,64,5\""), out);
        }
    }

    @Test
    void ownerBreaksMailboxOnlyWithSneakConfirm() {
        try (TestServer server = mailbox()) {
            // The first break without sneaking is refused, and the first sneaking break only asks
            // for a second one within 10 seconds. The second sneaking break removes the chest,
            // clears the sign above it and deletes the stored mailbox record.
            String out = server.run("trust 1 Bob build", "break Bob 5 64 5", "sneak Bob true", "break Bob 5 64 5",
                    "break Bob 5 64 5", "block 5 65 5");
            assertTrue(out.contains("[-> Bob] Sneak while breaking to remove this mailbox.\n[break] cancelled"), out);
            assertTrue(out.contains("[-> Bob] Break it again while sneaking within 10 seconds to remove this mailbox."
                    + "\n[break] cancelled"), out);
            assertTrue(out.contains("[break] CHEST at world 5 64 5 broken\nworld 5 65 5: AIR"), out);
            assertTrue(server.plugin.getClaimDataStore().getAllMailboxes().isEmpty());
        }
    }

    @Test
    void explosionsSpareTheMailboxContainer() {
        try (TestServer server = mailbox()) {
            String out = server.run("place Alice 5 64 4 STONE", "explode world 5 64 4 CREEPER", "block 5 64 5",
                    "block 5 64 4");
            // The creeper blast next to the chest removes the stone but leaves the chest.
            assertTrue(out.contains("26 of 27 blocks remain in the blast\nworld 5 64 5: CHEST\nworld 5 64 4: AIR"), out);
        }
    }

    @Test
    void aMailboxForSaleOpensDirectlyAndTheClaimOwnerMayRemoveIt() {
        try (TestServer server = new TestServer(dir)) {
            // While unsold, the mailbox opens as a plain chest to anyone. After the claim owner
            // breaks the sign, she can remove the chest with the same sneaking double break.
            String out = server.run("join Alice", "join Carol", "claim Alice world 0 0 20 20", "place Alice 5 64 5 CHEST",
                    "place Alice 5 65 5 OAK_SIGN", "sign Alice 5 65 5 [Mailbox]|50", "rclick Carol 5 64 5", "inv Carol",
                    "close Carol", "break Alice 5 65 5", "sneak Alice true", "break Alice 5 64 5", "break Alice 5 64 5");
            assertTrue(out.contains("Carol sees \"Chest\""), out);
            assertTrue(out.contains("[break] CHEST at world 5 64 5 broken"), out);
        }
    }

    @Test
    void breakingAMarketSignRemovesItsListing() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "claim Alice world 0 0 20 20", "place Alice 5 64 5 OAK_SIGN",
                    "sign Alice 5 64 5 [Sell]|1500");
            assertFalse(server.plugin.getMarketManager().store().listings().isEmpty());
            server.run("break Alice 5 64 5");
            // Breaking the sign also removes the market listing it made.
            assertTrue(server.plugin.getMarketManager().store().listings().isEmpty());
        }
    }
}
