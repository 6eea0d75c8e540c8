// Stand-in for the Paper API type org.bukkit.command.ConsoleCommandSender: only the members this project calls.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
