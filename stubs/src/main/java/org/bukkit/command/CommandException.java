// Stand-in for the Bukkit API (org.bukkit.command.CommandException): only what the stand-in server needs.
package org.bukkit.command;

/** Thrown when a command's executor fails. */
public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
