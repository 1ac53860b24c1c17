// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender): only what the plug-in calls.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
