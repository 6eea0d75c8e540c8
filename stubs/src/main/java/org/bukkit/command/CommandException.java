// Stand-in for the Paper API type org.bukkit.command.CommandException: only the members this project calls.
package org.bukkit.command;

/** Thrown when a command fails with an exception it did not handle. */
public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
