// Stand-in server launcher (not part of the Bukkit API).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the stand-in server: {@code java -jar gpexpansion-stubs-1.0.0-server.jar <serverDir> <pluginJar>...}.
 * Enables the stand-in plug-ins found on the class path, loads the jars, then reads console lines from
 * standard input until "stop" or the end of the input.
 */
public final class Main {

    /** Stand-in plug-ins: main class, plug-in name, then its commands. Add a line for a new stand-in. */
    private static final String[][] STAND_INS = {
            {"me.ryanhamshire.GriefPrevention.GriefPrevention", "GriefPrevention", "abandonclaim", "untrust"},
            {"me.ryanhamshire.GPFlags.GPFlags", "GPFlags"},
            {"net.milkbowl.vault.Vault", "Vault"},
    };

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar gpexpansion-stubs-1.0.0-server.jar <serverDir> <pluginJar>...");
            System.exit(2);
        }
        Server server = Server.start(new File(args[0]));
        Console console = new Console(server, System.out);
        enableStandIns(server);
        for (String jar : Arrays.copyOfRange(args, 1, args.length)) {
            server.loadPlugin(new File(jar));
        }
        server.runDueTasks();
        console.println("Type help for the console commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        console.run(in, System.console() == null);
        if (!console.isStopped()) {
            server.shutdown();
        }
    }

    /** Enables every stand-in plug-in whose class is on the class path. */
    public static void enableStandIns(Server server) {
        for (String[] standIn : STAND_INS) {
            Class<? extends JavaPlugin> mainClass;
            try {
                mainClass = Class.forName(standIn[0]).asSubclass(JavaPlugin.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            server.enableStandIn(mainClass, standIn[1], Arrays.copyOfRange(standIn, 2, standIn.length));
        }
    }
}
