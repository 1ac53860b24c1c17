/*
 * Checks the GPFlags submenus reached from /claim flags. A chat value that fails validation leaves
 * the flag unset, a preset button sets a value, and a chat text flag stores the message exactly as
 * typed. Every result is read back with "gpflags 1" for claim 1.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GPFlagMenusTest {

    @TempDir
    File dir;

    /** Alice opens the submenu of one GPFlags flag from her claim's flags menu. */
    private static void openGPFlag(TestServer server, String flag) {
        server.run("cmd Alice /claim flags");
        server.run("click Alice " + server.slot("Alice", "GPFlags") + " left");
        server.run("click Alice " + server.slot("Alice", flag) + " left");
    }

    @Test
    void submenusSetValuesByClickAndByChat() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "op Alice", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5");
            openGPFlag(server, "HealthRegen");
            int custom = server.slot("Alice", "Custom Value (Chat)");
            String refused = server.run("click Alice " + custom + " left", "chat Alice abc");
            // "abc" is not a positive whole number, so both the hint and the failure message
            // appear.
            assertTrue(refused.contains("HealthRegen: type a positive whole number"), refused);
            assertTrue(refused.contains("Could not set HealthRegen"), refused);
            // "(none)" shows that the refused input stored nothing for claim 1.
            assertTrue(server.run("gpflags 1").contains("(none)"));
            server.run("click Alice " + server.slot("Alice", "2 HP (1 Heart)") + " left");
            // The preset button stores its value, 2, directly, without a chat prompt.
            assertTrue(server.run("gpflags 1").contains("HealthRegen: on [2]"));

            openGPFlag(server, "EnterMessage");
            server.run("click Alice " + server.slot("Alice", "Set EnterMessage") + " left", "chat Alice Hello &aall");
            // The color code "&a" is stored raw, untranslated.
            assertTrue(server.run("gpflags 1").contains("EnterMessage: on [Hello &aall]"));
        }
    }
}
