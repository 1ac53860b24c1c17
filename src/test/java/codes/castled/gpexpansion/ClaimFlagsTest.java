/*
 * Drives the claim flags menu and its rules through a TestServer scripted with text commands,
 * checking chat output, the open inventory and claimflags.yml on disk. Each test builds a fresh
 * server in its own temporary folder and closes it with try-with-resources, so no state carries
 * over between tests. Clicks follow one scheme: left allows a flag, right denies it and shift
 * resets it. Later tests show that flags override GriefPrevention's protection in both directions,
 * and that a value resolves from the claim, then its parent claim, then the configured default.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.gpexpansion.flags.ClaimFlag;
import codes.castled.gpexpansion.flags.ClaimFlagManager;

import java.io.File;
import java.nio.file.Files;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimFlagsTest {

    /**
     * JUnit supplies a new folder for each test. The server's plugin files live below it, which is
     * where savedFlags reads from.
     */
    @TempDir
    File dir;

    /** Alice owns claim 1 (0..20) and stands in it with its flags menu open; Bob is an outsider. */
    private TestServer serverWithMenu() {
        // The outsider stands at 6,64,6, inside claim 1, so later checks act on someone who is in
        // the claim but does not own it.
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5",
                "tp Bob world 6 64 6", "cmd Alice /claim flags");
        return server;
    }

    private YamlConfiguration savedFlags() {
        // Read straight from disk after each click, so the assertions show each change was written
        // at once and not only held in memory.
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/GPExpansion/claimflags.yml"));
    }

    @Test
    void menuClicksAllowDenyAndResetAFlag() {
        try (TestServer server = serverWithMenu()) {
            // The slot is looked up from the item's label rather than hard-coded.
            int slot = server.slot("Alice", "Block Break");
            assertTrue(server.run("click Alice " + slot + " left").contains("Block Break: allowed"));
            // getBoolean without a default gives false for a missing key, so this passes only if
            // true was written.
            assertTrue(savedFlags().getBoolean("claims.1.block_break"));
            assertTrue(server.run("click Alice " + slot + " right").contains("Block Break: denied"));
            // The default of true means this passes only when false is actually stored, not when
            // the key is absent.
            assertFalse(savedFlags().getBoolean("claims.1.block_break", true));
            assertTrue(server.run("click Alice " + slot + " shift").contains("Block Break now follows the default."));
            // A reset removes the key instead of storing a value.
            assertFalse(savedFlags().contains("claims.1.block_break"));
        }
    }

    @Test
    void filterEntriesAreEditedInChat() {
        try (TestServer server = serverWithMenu()) {
            // Left-clicking a filter flag prompts for entries in chat, and the reply lists
            // comma-separated names.
            String out = server.run("click Alice " + server.slot("Alice", "Block Interactions") + " left",
                    "chat Alice crafting_table, bogus");
            // The unknown name is reported and skipped while the valid one is kept, which gives a
            // count of 1.
            assertTrue(out.contains("Not recognised: bogus"), out);
            assertTrue(out.contains("Block Interactions now lists 1 entries."), out);
            // After the chat answer the flags menu is open again.
            assertTrue(server.run("inv Alice").contains("Flags - Claim #1"));
            assertEquals(1, server.plugin.getClaimFlagStore()
                    .getFilter("1", ClaimFlag.BLOCK_INTERACT_FILTER).entries().size());

            out = server.run("click Alice " + server.slot("Alice", "Block Interactions") + " left",
                    "chat Alice cancel");
            // Typing cancel ends the prompt and also returns to the menu.
            assertTrue(out.contains("Cancelled."), out);
            assertTrue(server.run("inv Alice").contains("Flags - Claim #1"));
        }
    }

    @Test
    void categoriesPagesAndTwoClickResetAll() {
        try (TestServer server = serverWithMenu()) {
            // Denying one flag first gives Reset All something to clear.
            server.run("click Alice " + server.slot("Alice", "Block Break") + " right");
            server.run("click Alice " + server.slot("Alice", "Mobs & Entities"));
            String mobs = server.run("inv Alice");
            // The quoted label checks that Block Break is not shown on the Mobs & Entities page.
            assertTrue(mobs.contains("(Mobs & Entities)") && !mobs.contains("\"Block Break\""), mobs);
            assertTrue(server.run("click Alice " + server.slot("Alice", "Player"), "inv Alice")
                    .contains("(Player)"));
            assertTrue(server.run("click Alice " + server.slot("Alice", "Next Page »"), "inv Alice")
                    .contains("« Previous Page"));

            int reset = server.slot("Alice", "Reset All Flags");
            // The first click on Reset All only arms it, so nothing is reset yet.
            assertFalse(server.run("click Alice " + reset).contains("were reset"));
            assertTrue(server.run("click Alice " + reset).contains("All flags of claim 1 were reset."));
            // Zero flags stored for the claim means the earlier deny was cleared as well.
            assertEquals(0, server.plugin.getClaimFlagStore().countSet("1"));
        }
    }

    @Test
    void allowedFlagLetsOutsiderThroughGriefPrevention() {
        try (TestServer server = serverWithMenu()) {
            // The stone is inside the claim. Once Block Break is allowed, the outsider can break
            // it despite GriefPrevention's protection.
            server.run("place Alice 7 64 7 STONE", "click Alice " + server.slot("Alice", "Block Break") + " left");
            assertTrue(server.run("break Bob 7 64 7").contains("broken"));
        }
    }

    @Test
    void deniedFlagsStopOutsidersMobsAndPvp() {
        try (TestServer server = serverWithMenu()) {
            server.run("click Alice " + server.slot("Alice", "Block Place") + " right");
            // Emptying a bucket counts as placing a block, and the refusal reaches the outsider on
            // the action bar.
            String out = server.run("bucket Bob 7 64 7 WATER_BUCKET");
            assertTrue(out.contains("cancelled") && out.contains("[-> Bob actionbar] This claim does not allow: Block Place"), out);

            server.run("click Alice " + server.slot("Alice", "Mobs & Entities"));
            // A zombie inside the claim spawns while the flag is unset, and is refused once Spawn
            // Monsters is denied.
            assertTrue(server.run("spawn world 5 64 5 ZOMBIE").contains("allowed"));
            server.run("click Alice " + server.slot("Alice", "Spawn Monsters") + " right");
            assertTrue(server.run("spawn world 5 64 5 ZOMBIE").contains("cancelled"));
            // 30,30 lies outside claim 1 (0..20), so the flag has no effect there.
            assertTrue(server.run("spawn world 30 64 30 ZOMBIE").contains("allowed"));

            // Bob inside the claim hits Carol outside it: GriefPrevention protects only claims.
            server.run("join Carol", "tp Carol world 30 64 30");
            // With no PvP flag set the attack goes through, since the victim is outside any claim.
            assertTrue(server.run("attack Bob Carol").contains("allowed"));
            server.run("click Alice " + server.slot("Alice", "Player"));
            server.run("click Alice " + server.slot("Alice", "PvP") + " right");
            // Denying PvP cancels the attack even though only the attacker is inside the claim.
            assertTrue(server.run("attack Bob Carol").contains("cancelled"));
        }
    }

    @Test
    void pvpAllowedLiftsGriefPreventionProtection() {
        try (TestServer server = serverWithMenu()) {
            // Without the flag, attacking the owner inside her claim is cancelled.
            assertTrue(server.run("attack Bob Alice").contains("cancelled"));
            server.run("click Alice " + server.slot("Alice", "Player"));
            server.run("click Alice " + server.slot("Alice", "PvP") + " left");
            // Allowing PvP lifts that protection for this claim.
            assertTrue(server.run("attack Bob Alice").contains("allowed"));
        }
    }

    @Test
    void flagResolvesFromClaimThenParentThenServerDefault() throws Exception {
        File config = new File(dir, "plugins/GPExpansion/config.yml");
        config.getParentFile().mkdirs();
        // Block break defaults to deny server-wide. "maybe" is not a valid value, so pvp has no
        // usable default.
        Files.writeString(config.toPath(), "claim-flags:\n  defaults:\n    block_break: deny\n    pvp: maybe\n");
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "claim Alice world 0 0 20 20", "subclaim 1 2 2 8 8");
            ClaimFlagManager manager = server.plugin.getClaimFlagManager();
            Claim parent = GriefPrevention.instance.dataStore.getClaim(1);
            Claim sub = GriefPrevention.instance.dataStore.getClaim(2);

            // Nothing is set on the subclaim or its parent, so the server default decides.
            assertEquals(Boolean.FALSE, manager.resolve(ClaimFlag.BLOCK_BREAK, sub));
            assertEquals("default", manager.resolveSource(ClaimFlag.BLOCK_BREAK, sub));
            // The unrecognised default leaves PvP unresolved, which is null rather than false.
            assertNull(manager.resolve(ClaimFlag.PVP, sub));

            server.plugin.getClaimFlagStore().set("1", ClaimFlag.BLOCK_BREAK, true);
            // A value on the parent outranks the server default.
            assertEquals(Boolean.TRUE, manager.resolve(ClaimFlag.BLOCK_BREAK, sub));
            assertEquals("parent", manager.resolveSource(ClaimFlag.BLOCK_BREAK, sub));

            server.plugin.getClaimFlagStore().set("2", ClaimFlag.BLOCK_BREAK, false);
            // A value on the subclaim itself outranks its parent, while the parent keeps its own
            // allow.
            assertTrue(manager.isDenied(ClaimFlag.BLOCK_BREAK, sub));
            assertFalse(manager.isDenied(ClaimFlag.BLOCK_BREAK, parent));
            assertEquals("claim", manager.resolveSource(ClaimFlag.BLOCK_BREAK, sub));
        }
    }
}
