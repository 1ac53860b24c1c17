/*
 * Starts a server in the given folder, loads GPExpansionPlugin into it, and turns console lines
 * into commands while capturing what they print. Tests open it in try-with-resources, so close
 * shuts the server down even when an assertion fails.
 */
package codes.castled.gpexpansion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import standin.Console;
import standin.Main;

/**
 * The stand-in server with its stand-in plug-ins and this plug-in loaded from the test class
 * path, driven by console lines as a person would type them.
 */
final class TestServer implements AutoCloseable {

    final Server server;
    final GPExpansionPlugin plugin;
    /**
     * Every console line prints into this buffer. run clears it first, so each call returns only
     * its own output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Console console;

    TestServer(File dir) {
        server = Server.start(dir);
        console = new Console(server, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Runs before the plug-in loads, so the plug-ins it hooks into, such as Vault, are in
        // place when it enables.
        Main.enableStandIns(server);
        plugin = (GPExpansionPlugin) server.loadPlugin(TestServer.class.getClassLoader());
        // Runs the tasks scheduled while enabling, before any test line.
        server.runDueTasks();
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            console.execute(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The slot of the item with this name in the player's open inventory, as `inv` prints it. */
    int slot(String player, String itemName) {
        // Matches lines like 'slot 12: <material> "Claim #2"' and takes the first match. Because
        // it goes through run, it also discards earlier output.
        Matcher m = Pattern.compile("slot (\\d+): \\S+ \"" + Pattern.quote(itemName) + "\"").matcher(run("inv " + player));
        if (!m.find()) {
            throw new AssertionError("no item " + itemName + " in the open inventory of " + player);
        }
        return Integer.parseInt(m.group(1));
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
