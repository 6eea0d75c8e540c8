// Stand-in for the Paper API type org.bukkit.configuration.Configuration: only the members this project calls.
package org.bukkit.configuration;

/** A root configuration section, with an optional configuration of defaults. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
