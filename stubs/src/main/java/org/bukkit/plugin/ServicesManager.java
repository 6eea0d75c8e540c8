// Stand-in for the Paper API type org.bukkit.plugin.ServicesManager: only the members this project calls.
package org.bukkit.plugin;

/** The server's registry of services that plug-ins provide to each other. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** Removes this provider of the service. */
    void unregister(Class<?> service, Object provider);

    /** The registration of the service with the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
