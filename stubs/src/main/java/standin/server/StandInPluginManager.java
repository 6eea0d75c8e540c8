// Stand-in for a Paper server's plugin manager (org.bukkit.plugin.PluginManager): plug-ins by name and the event bus.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The loaded plug-ins, by exact name in load order, and their event handlers. Disabling a plug-in
 * (or stopping the server, which disables them in reverse order) cancels its tasks and removes its
 * listeners, services and channels after its {@code onDisable}, as a Paper server does.
 */
public final class StandInPluginManager implements org.bukkit.plugin.PluginManager {
    private final StandInServer server;
    private final Logger logger;
    private final StandInEventBus events;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public StandInPluginManager(StandInServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
        this.events = new StandInEventBus(logger);
    }

    /** The event handlers of every plug-in. */
    public StandInEventBus events() {
        return events;
    }

    /** Adds a loaded (not yet enabled) plug-in; a second plug-in of a taken name is refused. */
    public synchronized void addPlugin(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalStateException("A plugin named " + plugin.getName() + " is already loaded");
        }
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.replace(' ', '_'));
    }

    /** Every loaded plug-in, in load order. */
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled() && getPlugin(plugin.getName()) == plugin;
    }

    /**
     * Enables the plug-in (its {@code onEnable}). If {@code onEnable} throws, the error is logged and
     * the plug-in disabled again, as on a Paper server.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        logger.info("[" + plugin.getName() + "] Enabling " + describe(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable exception) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + describe(plugin) + " (Is it up to date?)", exception);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in (its {@code onDisable}), then drops its tasks, listeners, services and channels. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("[" + plugin.getName() + "] Disabling " + describe(plugin));
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable exception) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + describe(plugin), exception);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        events.unregister(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(List.of(getPlugins()));
        java.util.Collections.reverse(reversed);
        for (Plugin plugin : reversed) {
            disablePlugin(plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        events.registerEvents(listener, plugin);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        events.registerEvent(event, listener, priority, executor, plugin, ignoreCancelled);
    }

    @Override
    public void callEvent(Event event) {
        events.callEvent(event);
    }

    private static String describe(Plugin plugin) {
        return plugin.getName() + " v" + plugin.getDescription().getVersion();
    }
}
