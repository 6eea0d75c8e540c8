// Stand-in for the Paper API type org.bukkit.configuration.serialization.ConfigurationSerialization: only the members this project calls.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the maps of {@link ConfigurationSerializable} objects back into objects. A map names its
 * class under the key {@value #SERIALIZED_TYPE_KEY} by the class's full name.
 */
public final class ConfigurationSerialization {
    /**
     * Rebuilds objects from Bukkit configuration maps by reflection, but unlike Paper, which looks
     * classes up in an alias registry filled by registerClass, this stub loads any class named
     * under the type key and initializes it.
     */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Logger LOGGER = Logger.getLogger(ConfigurationSerialization.class.getName());

    private ConfigurationSerialization() {
    }

    /** The name a map of this class is stored under. */
    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        // Always the full class name in this stub; Paper also honours @SerializableAs and
        // registered aliases.
        return type.getName();
    }

    /** The serializable class of this name, or null. */
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        try {
            Class<?> type = Class.forName(alias, true, ConfigurationSerialization.class.getClassLoader());
            return ConfigurationSerializable.class.isAssignableFrom(type)
                    ? type.asSubclass(ConfigurationSerializable.class)
                    : null;
        } catch (ClassNotFoundException exception) {
            try {
                Class<?> type = Class.forName(alias, true, Thread.currentThread().getContextClassLoader());
                return ConfigurationSerializable.class.isAssignableFrom(type)
                        ? type.asSubclass(ConfigurationSerializable.class)
                        : null;
            } catch (ClassNotFoundException | RuntimeException ignored) {
                return null;
            }
        }
    }

    /** The object of the class the map names, made from the map; null if it can't be made. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        Class<? extends ConfigurationSerializable> type = getClassByAlias(alias.toString());
        if (type == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        return deserializeObject(args, type);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> type) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                Method method = findFactory(type, name);
                if (method != null) {
                    Object result = method.invoke(null, args);
                    return result instanceof ConfigurationSerializable serializable ? serializable : null;
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = type.getConstructor(Map.class);
            return constructor.newInstance(args);
        } catch (NoSuchMethodException exception) {
            LOGGER.log(Level.SEVERE, "Could not find a way to deserialize " + type.getName(), exception);
            return null;
        } catch (InvocationTargetException exception) {
            LOGGER.log(Level.SEVERE, "Could not call deserialization of " + type.getName(), exception.getCause());
            return null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Could not deserialize " + type.getName(), exception);
            return null;
        }
    }

    private static Method findFactory(Class<?> type, String name) {
        try {
            Method method = type.getDeclaredMethod(name, Map.class);
            method.trySetAccessible();
            return Modifier.isStatic(method.getModifiers()) && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())
                    ? method
                    : null;
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }
}
