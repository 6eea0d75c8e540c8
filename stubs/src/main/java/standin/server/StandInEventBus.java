// Stand-in for the event dispatch of a Paper server's plugin manager (Bukkit's HandlerList and registerEvents).
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * The registered event handlers. A handler registered for event class {@code X} gets an event
 * {@code e} when {@code X} is an instance of {@code e}'s class and both share the same handler list,
 * that is the same nearest class (walking up from each) that declares a static
 * {@code getHandlerList()}: so a listener of {@code EntityDamageEvent} also gets
 * {@code EntityDamageByEntityEvent}, but a listener of {@code PlayerInteractEntityEvent} does not
 * get {@code PlayerInteractAtEntityEvent}, which has its own list, as on a Paper server.
 * Handlers run by priority (LOWEST first, MONITOR last), in the order they were registered within
 * one priority; an {@code ignoreCancelled} handler is skipped while the event is cancelled; an
 * exception of a handler is logged, never thrown to the caller.
 */
public final class StandInEventBus {
    private final Logger logger;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** The handlers by event class, worked out on first use; replaced (not cleared) when the handlers change. */
    private volatile Map<Class<?>, List<Registration>> byEventClass = new ConcurrentHashMap<>();
    private final AtomicLong order = new AtomicLong();

    /** One handler: an event class, a priority, the listener and what runs it. */
    public record Registration(Class<? extends Event> eventClass, Class<?> handlerListClass, EventPriority priority,
            boolean ignoreCancelled, Listener listener, Plugin plugin, EventExecutor executor, long order) {
    }

    public StandInEventBus(Logger logger) {
        this.logger = logger;
    }

    /** Registers every {@code @EventHandler} method of the listener (its class and superclasses). */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (listener == null || plugin == null) {
            throw new IllegalArgumentException("Listener and plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                methods.add(method);
            }
        }
        List<Method> sorted = new ArrayList<>(methods);
        sorted.sort(Comparator.comparing(Method::getName).thenComparing(Method::toGenericString));
        for (Method method : sorted) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof Exception cause ? cause : exception;
                }
            };
            add(eventClass, listener, annotation.priority(), executor, plugin, annotation.ignoreCancelled());
        }
    }

    /** Registers one executor for one event class. */
    public void registerEvent(Class<? extends Event> eventClass, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (eventClass == null || listener == null || priority == null || executor == null || plugin == null) {
            throw new IllegalArgumentException("Event class, listener, priority, executor and plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + eventClass + " while not enabled");
        }
        add(eventClass, listener, priority, executor, plugin, ignoreCancelled);
    }

    private void add(Class<? extends Event> eventClass, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(eventClass, handlerListClass(eventClass), priority, ignoreCancelled, listener,
                plugin, executor, order.incrementAndGet()));
        byEventClass = new ConcurrentHashMap<>();
    }

    /** Removes every handler of the listener. */
    public void unregister(Listener listener) {
        if (registrations.removeIf(registration -> registration.listener() == listener)) {
            byEventClass = new ConcurrentHashMap<>();
        }
    }

    /** Removes every handler of the plug-in. */
    public void unregister(Plugin plugin) {
        if (registrations.removeIf(registration -> registration.plugin() == plugin)) {
            byEventClass = new ConcurrentHashMap<>();
        }
    }

    /** Removes every handler. */
    public void unregisterAll() {
        registrations.clear();
        byEventClass = new ConcurrentHashMap<>();
    }

    /** The handlers an event of this class reaches, in the order they run. */
    public List<Registration> handlersOf(Class<? extends Event> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, type -> {
            Class<?> list = handlerListClass(type);
            List<Registration> result = new ArrayList<>();
            for (Registration registration : registrations) {
                if (registration.handlerListClass() == list && registration.eventClass().isAssignableFrom(type)) {
                    result.add(registration);
                }
            }
            result.sort(Comparator.comparingInt((Registration registration) -> registration.priority().getSlot())
                    .thenComparingLong(Registration::order));
            return List.copyOf(result);
        });
    }

    /** Hands the event to its handlers by priority; what they throw is logged. */
    public void callEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        for (Registration registration : handlersOf(event.getClass())) {
            if (!registration.plugin().isEnabled()) {
                continue;
            }
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable exception) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + describe(registration.plugin()), exception);
            }
        }
    }

    private static String describe(Plugin plugin) {
        return plugin.getDescription() == null ? plugin.getName()
                : plugin.getName() + " v" + plugin.getDescription().getVersion();
    }

    /** The nearest class, from this one up, that declares a static getHandlerList(); the class itself if none does. */
    private static Class<?> handlerListClass(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null && Event.class.isAssignableFrom(type); type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    return type;
                }
            } catch (NoSuchMethodException ignored) {
                // keep walking up
            }
        }
        return eventClass;
    }
}
