package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimOptionsTest {

    @TempDir
    File dir;

    /** Alice opens the global claim settings of the claim she stands in. */
    private static void openSettings(TestServer server) {
        server.run("join Alice", "tp Alice world 5 64 5", "cmd Alice /claim options");
        server.run("click Alice " + server.slot("Alice", "Global claim settings"));
    }

    @Test
    void globalClaimSettingsAreKeptAfterRestart() {
        try (TestServer server = new TestServer(dir)) {
            server.run("claim Alice world 0 0 20 20");
            openSettings(server);
            server.run("hold Alice DIAMOND_BLOCK", "click Alice 10", "click Alice 12", "chat Alice My Home",
                    "click Alice 14", "chat Alice A quiet place", "tp Alice world 6 70 7", "click Alice 16",
                    "click Alice 22");
        }
        try (TestServer server = new TestServer(dir)) {
            openSettings(server);
            String inv = server.run("inv Alice");
            assertTrue(inv.contains("slot 10: DIAMOND_BLOCK"), inv);
            assertTrue(inv.contains("My Home") && inv.contains("A quiet place") && inv.contains("6 70 7"), inv);
            assertTrue(inv.contains("lore: Public"), inv);
        }
    }
}
