/*
 * Starts the server and checks that the plug-in enables, answers a bare /claim with its usage
 * line, and writes messages.yml into its folder.
 */
package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    File dir;

    @Test
    void enablesAndAnswersClaimCommand() {
        try (TestServer server = new TestServer(dir)) {
            assertNotNull(server.plugin);
            assertTrue(server.plugin.isEnabled());
            String out = server.run("join Alice", "cmd Alice /claim");
            assertTrue(out.contains("[-> Alice] Usage: /claim"), out);
            assertTrue(new File(dir, "plugins/GPExpansion/messages.yml").isFile());
        }
    }
}
