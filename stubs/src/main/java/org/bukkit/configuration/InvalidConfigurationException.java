// Stand-in for the Paper API type org.bukkit.configuration.InvalidConfigurationException: only the members this project calls.
package org.bukkit.configuration;

/** Thrown when a configuration's text can't be read as a configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
