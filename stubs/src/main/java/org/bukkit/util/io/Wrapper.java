// Stand-in for the Paper API type org.bukkit.util.io.Wrapper: only the members this project calls.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** The serialized map of a {@link ConfigurationSerializable}, written in its place by the Bukkit object streams. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = -986209235411767547L;

    final LinkedHashMap<String, Object> map;

    private Wrapper(LinkedHashMap<String, Object> map) {
        this.map = map;
    }

    static Wrapper of(ConfigurationSerializable object) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(object.getClass()));
        // A serialize() key equal to the type key overwrites it here; Bukkit's immutable map
        // throws instead.
        for (Map.Entry<String, Object> entry : object.serialize().entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return new Wrapper(map);
    }
}
