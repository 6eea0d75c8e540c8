// Stand-in for the Paper API type org.bukkit.configuration.serialization.ConfigurationSerializable: only the members this project calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object a configuration can store: it gives its values as a map, and its class takes
 * them back through a static {@code deserialize(Map)} or {@code valueOf(Map)} method or a
 * constructor taking the map (see {@link ConfigurationSerialization}).
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
