// Stand-in for a Paper server's services manager (org.bukkit.plugin.ServicesManager): providers by service, in memory.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** The providers of each service, highest priority first (the earlier registered first within one priority). */
public final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        if (service == null || provider == null || plugin == null || priority == null) {
            throw new IllegalArgumentException("Service, provider, plugin and priority cannot be null");
        }
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>());
        synchronized (list) {
            RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, priority, plugin);
            int index = 0;
            while (index < list.size() && list.get(index).getPriority().compareTo(priority) >= 0) {
                index++;
            }
            list.add(index, registration);
        }
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list != null) {
            list.removeIf(registration -> registration.getProvider() == provider);
        }
    }

    /** Removes every provider of this object, of any service. */
    public void unregister(Object provider) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            list.removeIf(registration -> registration.getProvider() == provider);
        }
    }

    /** Removes every provider the plug-in registered (done when it is disabled). */
    public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            list.removeIf(registration -> registration.getPlugin() == plugin);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list == null || list.isEmpty()) {
            return null;
        }
        try {
            return (RegisteredServiceProvider<T>) list.get(0);
        } catch (IndexOutOfBoundsException raced) {
            return null;
        }
    }

    /** Every registration of the service, highest priority first. */
    @SuppressWarnings("unchecked")
    public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list != null) {
            for (RegisteredServiceProvider<?> registration : list) {
                result.add((RegisteredServiceProvider<T>) registration);
            }
        }
        return result;
    }

    /** The provider of the service with the highest priority, or null. */
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    /** Whether any provider of the service is registered. */
    public boolean isProvidedFor(Class<?> service) {
        return getRegistration(service) != null;
    }
}
