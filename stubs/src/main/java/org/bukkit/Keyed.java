// Stand-in for the Paper API type org.bukkit.Keyed: only the members this project calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
