// Stand-in for the Paper API type org.bukkit.command.CommandMap: only the members this project calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.Location;

/** The commands of a server by label. */
public interface CommandMap {
    /** Registers the command under its name and aliases, and {@code fallbackPrefix:name}. */
    boolean register(String fallbackPrefix, Command command);

    boolean register(String label, String fallbackPrefix, Command command);

    void registerAll(String fallbackPrefix, List<Command> commands);

    /** Runs the command line (without a leading slash); false when no command has its label. */
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    void clearCommands();

    Command getCommand(String name);

    /** Suggestions for the command line: labels when it has no space yet, else the command's. */
    List<String> tabComplete(CommandSender sender, String commandLine, Location location);
}
