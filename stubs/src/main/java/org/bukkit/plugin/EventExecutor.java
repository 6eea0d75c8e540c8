// Stand-in for the Paper API type org.bukkit.plugin.EventExecutor: only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Runs a listener for an event it was registered for. */
@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
