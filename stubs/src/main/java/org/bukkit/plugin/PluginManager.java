// Stand-in for the Paper API type org.bukkit.plugin.PluginManager: only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** The server's plug-ins and their event listeners. */
public interface PluginManager {
    /** The plug-in of this name (enabled or not), or null. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for one event class. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled);

    /** Hands the event to its listeners, by priority. */
    void callEvent(Event event);
}
