// Stand-in for the Paper API type org.bukkit.block.Lockable: only the members this project calls.
package org.bukkit.block;

/** A container that may be locked with a key name. */
public interface Lockable {
    /** The lock's key name, "" when not locked. */
    String getLock();

    void setLock(String key);
}
