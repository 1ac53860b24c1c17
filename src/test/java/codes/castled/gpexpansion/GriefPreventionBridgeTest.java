/*
 * Checks the plugin's GriefPrevention bridge and its own stores against claims made by console
 * commands. It covers finding the claim where a player stands, build protection, claim data that
 * survives a restart, flags dropped on abandon, subdivisions that take owner and trust from their
 * parent, and ownership transfer. Some tests go through server commands; others call GPBridge
 * directly, which hands claims around as plain Object values.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.gpexpansion.gp.GPBridge;

import java.io.File;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GriefPreventionBridgeTest {

    @TempDir
    File dir;

    @Test
    void claimMadeFromConsoleIsFoundWherePlayerStands() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "claim Alice world 0 0 20 20", "tp Alice world 30 64 30");
            // The point 30 30 lies outside the claim at 0..20, so no claim is found.
            assertTrue(server.run("cmd Alice /claim flags").contains("Stand in a claim first."));
            server.run("tp Alice world 5 64 5");
            assertTrue(server.run("cmd Alice /claim flags", "inv Alice").contains("Flags - Claim #1"));
        }
    }

    @Test
    void outsiderCannotBuildInClaim() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20", "place Alice 5 64 5 STONE");
            String out = server.run("break Bob 5 64 5");
            assertTrue(out.contains("[-> Bob] You need Alice's permission to build here."), out);
            // Bob's refused break leaves the stone in place, and the owner can still break it.
            assertTrue(server.run("block 5 64 5").contains("STONE"));
            assertTrue(server.run("break Alice 5 64 5").contains("broken"));
        }
    }

    @Test
    void claimDataSurvivesRestart() {
        try (TestServer server = new TestServer(dir)) {
            // The store is keyed by the claim id as a string; this test makes no claim, so only
            // the stored value is checked.
            server.plugin.getClaimDataStore().setSpawn("1", new Location(Bukkit.getWorld("world"), 3, 65, 4));
        }
        try (TestServer server = new TestServer(dir)) {
            // Location equality compares world and coordinates, so the value read after the
            // restart must match 3 65 4 exactly.
            assertEquals(new Location(Bukkit.getWorld("world"), 3, 65, 4),
                    server.plugin.getClaimDataStore().getSpawn("1").orElse(null));
        }
    }

    @Test
    void abandonRemovesClaimAndDropsItsFlags() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5",
                    "cmd Alice /claim flags");
            server.run("click Alice " + server.slot("Alice", "Block Break") + " right", "close Alice");
            // The right click on "Block Break" sets one flag, so countSet reports 1 before the
            // abandon and 0 after it.
            assertEquals(1, server.plugin.getClaimFlagStore().countSet("1"));
            assertTrue(server.run("cmd Alice /abandonclaim").contains("Claim abandoned."));
            assertTrue(new GPBridge().findClaimById("1").isEmpty());
            assertEquals(0, server.plugin.getClaimFlagStore().countSet("1"));
        }
    }

    @Test
    void subdivisionInheritsOwnerAndTrustFromParent() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20", "subclaim 1 2 2 8 8",
                    "trust 1 Bob manage");
            GPBridge gp = new GPBridge();
            // The block at 4 64 4 lies inside the subdivision at 2..8, so getClaimAt returns the
            // subdivision, not its parent.
            Object sub = gp.getClaimAt(Bukkit.getWorld("world").getBlockAt(4, 64, 4).getLocation()).orElseThrow();
            assertTrue(gp.isSubdivision(sub));
            // The subdivision is the second claim made, and it gets id "2".
            assertEquals("2", gp.getClaimId(sub).orElseThrow());
            assertTrue(gp.isOwner(sub, Bukkit.getPlayerExact("Alice").getUniqueId()));
            // Trust was granted on claim 1 only, yet Bob shows exactly MANAGE on the subdivision.
            assertEquals(Set.of(GPBridge.TrustLevel.MANAGE),
                    gp.getTrustLevels(sub, Bukkit.getPlayerExact("Bob").getUniqueId()));
            assertFalse(gp.isAdminClaim(sub));
        }
    }

    @Test
    void transferHandsClaimToNewOwner() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20");
            GPBridge gp = new GPBridge();
            Object claim = gp.findClaimById("1").orElseThrow();
            assertTrue(gp.transferClaimOwner(claim, Bukkit.getPlayerExact("Bob").getUniqueId()));
            // After the transfer, Alice is refused in her former claim, and the message names Bob
            // as the owner.
            assertTrue(server.run("break Alice 5 64 5", "place Alice 5 64 5 STONE")
                    .contains("You need Bob's permission"));
        }
    }
}
