// Stand-in for the Paper API type org.bukkit.plugin.ServicePriority: only the members this project calls.
package org.bukkit.plugin;

/** The priority of a service provider; the highest wins. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
