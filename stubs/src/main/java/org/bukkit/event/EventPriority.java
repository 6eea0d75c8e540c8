// Stand-in for the Paper API type org.bukkit.event.EventPriority: only the members this project calls.
package org.bukkit.event;

/** Order in which handlers run: lowest slot first, MONITOR last. */
public enum EventPriority {
    LOWEST(0),
    LOW(1),
    NORMAL(2),
    HIGH(3),
    HIGHEST(4),
    MONITOR(5);

    private final int slot;

    EventPriority(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
