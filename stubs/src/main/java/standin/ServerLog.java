// Stand-in server helper (not part of the Bukkit API): loggers that print to the server's console.
package standin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;

/** Creates loggers printing {@code [Name] message} (with WARNING: or SEVERE: before warnings and errors). */
public final class ServerLog {

    private ServerLog() {
    }

    /** A logger of its own (not kept by the LogManager), so a new server in the same JVM starts clean. */
    public static Logger create(Server server, String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String level = record.getLevel().intValue() >= Level.SEVERE.intValue() ? "SEVERE: "
                        : record.getLevel().intValue() >= Level.WARNING.intValue() ? "WARNING: " : "";
                String message = formatter.formatMessage(record);
                server.println("[" + name + "] " + level + (message == null ? "" : message));
                if (record.getThrown() != null) {
                    server.printStackTrace(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
