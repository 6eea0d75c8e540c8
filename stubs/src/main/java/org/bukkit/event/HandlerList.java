// Stand-in for the Paper API type org.bukkit.event.HandlerList: only the members this project calls.
package org.bukkit.event;

/** The handlers of one event type; each concrete event keeps one in a static field. */
public class HandlerList {
    public HandlerList() {
    }
}
