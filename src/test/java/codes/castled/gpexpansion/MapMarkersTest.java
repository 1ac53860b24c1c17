/*
 * Runs claims through dynmap and BlueMap and checks the markers the plug-in draws: each claim
 * kind, later claim changes, a map plug-in enabled second, removal on disable, and colours and
 * switches from config.yml. Each test gets a fresh server in its own temporary folder.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapMarkersTest {

    @TempDir
    File dir;

    /**
     * Ids follow creation order: Alice's claim is 1, its subclaim 2, the admin claim 3 and Bob's
     * claim 4, the only one with heights (60 to 70). Trusting Bob with build on claim 1 lists him
     * under Builders.
     */
    private static final String[] CLAIMS = {"join Alice", "join Bob", "claim Alice world 0 0 20 20",
            "subclaim 1 2 2 8 8", "trust 1 Bob build", "adminclaim world 100 100 120 120",
            "claim Bob world -50 -50 -30 -30 60 70"};

    @Test
    void dynmapShowsEveryClaimKindAndFollowsChanges() {
        try (TestServer server = new TestServer(dir)) {
            server.run(CLAIMS);
            server.run("enable dynmap", "tick 120");
            String out = server.run("markers");
            // Corners run one past the maximum block (0..20 gives 0.0..21.0), so the polygon
            // covers the last block. A claim without heights spans all y.
            assertTrue(out.contains("gpexpansion_1 \"Alice\" world (0.0, 0.0) (21.0, 0.0) (21.0, 21.0) (0.0, 21.0)"
                    + " y all line 3px #FFD700 @1.00 fill #FFEB80 @0.19"), out);
            assertTrue(out.contains("<b>Builders:</b> Bob<br/>"), out);
            assertTrue(out.contains("gpexpansion_2 \"Alice\" world (2.0, 2.0)"), out);
            assertTrue(out.contains("gpexpansion_3 \"an administrator\" world (100.0, 100.0) (121.0, 100.0)"
                    + " (121.0, 121.0) (100.0, 121.0) y all line 3px #FF8C00"), out);
            // Bob's 60..70 is drawn as 60.0..71.0, so the top is also widened by one.
            assertTrue(out.contains("gpexpansion_4 \"Bob\" world (-50.0, -50.0) (-29.0, -50.0) (-29.0, -29.0)"
                    + " (-50.0, -29.0) y 60.0..71.0"), out);

            // Redraws come 600 ticks apart. After 599 ticks the deleted claim 4 is still drawn;
            // after one more tick it is gone and claim 5 is there.
            server.run("claim Bob world 200 200 210 210", "delclaim 4", "tick 599");
            assertTrue(server.run("markers").contains("gpexpansion_4"));
            out = server.run("tick", "markers");
            assertTrue(out.contains("gpexpansion_5 \"Bob\"") && !out.contains("gpexpansion_4"), out);
        }
    }

    @Test
    void blueMapEnabledAfterDynmapIsHookedAndBothAreClearedOnDisable() {
        try (TestServer server = new TestServer(dir)) {
            server.run(CLAIMS);
            server.run("enable dynmap", "tick 120", "enable BlueMap", "tick 600");
            String out = server.run("markers");
            assertTrue(out.contains("[dynmap] set gpexpansion.claims \"GriefPrevention\": 4 area(s)"), out);
            assertTrue(out.contains("[BlueMap] map world set gpexpansion.claims \"GriefPrevention\""), out);
            // Flat claims become shape markers at y 63, and an empty trust group shows as '-'.
            assertTrue(out.contains("1 shape label=\"Alice's claim<br>Managers: -<br>Builders: Bob<br>Containers: -"
                    + "<br>Accessors: -\" shape=(0.0, 0.0) (21.0, 0.0) (21.0, 21.0) (0.0, 21.0) y=63.0"
                    + " line=#FFD700 @1.00 line-width=2 fill=#FFEB80 @0.19 depth-test=false"), out);
            assertTrue(out.contains("3 shape label=\"an administrator's claim"), out);
            assertTrue(out.contains("4 extrude label=\"Bob's claim"), out);
            // On BlueMap the extrude marker keeps 70 as its top, where dynmap showed 71.
            assertTrue(out.contains("y=60.0..70.0"), out);

            server.server.getPluginManager().disablePlugin(server.plugin);
            // Disabling the plug-in clears its marker sets from both maps, so nothing is printed.
            assertEquals("", server.run("markers"));
        }
    }

    @Test
    void integrationTurnedOffDrawsNothingAndColoursComeFromConfig() throws IOException {
        File config = new File(dir, "plugins/GPExpansion/config.yml");
        config.getParentFile().mkdirs();
        // The file is written before the server starts. It turns dynmap drawing off and gives
        // admin claims #3366FF in place of #FF8C00.
        Files.writeString(config.toPath(), "integrations:\n  colors: {admin-claim: '#3366FF'}\n"
                + "  dynmap: {enabled: false}\n");
        try (TestServer server = new TestServer(dir)) {
            server.run(CLAIMS);
            String out = server.run("enable dynmap", "enable BlueMap", "tick 120", "markers");
            assertFalse(out.contains("[dynmap]"), out);
            assertTrue(out.contains("line=#3366FF"), out);
        }
    }
}
