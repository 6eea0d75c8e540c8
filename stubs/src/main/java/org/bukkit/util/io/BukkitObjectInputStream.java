// Stand-in for the Paper API type org.bukkit.util.io.BukkitObjectInputStream: only the members this project calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** Reads what a {@link BukkitObjectOutputStream} wrote, making serialized maps objects again. */
public class BukkitObjectInputStream extends java.io.ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object object) throws IOException {
        if (object instanceof Wrapper wrapper) {
            try {
                Object result = ConfigurationSerialization.deserializeObject(wrapper.map);
                if (result == null) {
                    throw new IOException("Failed to deserialize object of " + wrapper.map.get(ConfigurationSerialization.SERIALIZED_TYPE_KEY));
                }
                return result;
            } catch (IllegalArgumentException exception) {
                throw new IOException("Failed to deserialize object", exception);
            }
        }
        return super.resolveObject(object);
    }
}
