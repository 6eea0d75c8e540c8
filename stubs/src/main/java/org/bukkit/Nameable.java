// Stand-in for the Paper API type org.bukkit.Nameable: only the members this project calls.
package org.bukkit;

/** Something that may carry a custom name. */
public interface Nameable {
    String getCustomName();

    void setCustomName(String name);
}
