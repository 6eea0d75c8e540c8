// Stand-in for the Paper API type org.bukkit.configuration.ConfigurationOptions: only the members this project calls.
package org.bukkit.configuration;

/** The options of a configuration. */
public class ConfigurationOptions {
    private final Configuration configuration;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    /** The char between the keys of a path. */
    public char pathSeparator() {
        return '.';
    }
}
