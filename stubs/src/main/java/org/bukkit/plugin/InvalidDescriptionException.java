// Stand-in for the Paper API type org.bukkit.plugin.InvalidDescriptionException: only the members this project calls.
package org.bukkit.plugin;

/** Thrown when a plugin.yml is missing what a plug-in needs, or can't be read. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
