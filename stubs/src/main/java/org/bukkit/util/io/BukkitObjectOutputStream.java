// Stand-in for the Paper API type org.bukkit.util.io.BukkitObjectOutputStream: only the members this project calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.OutputStream;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * An object output stream that also writes {@link ConfigurationSerializable} objects (not
 * Java-serializable themselves): each is written as its serialized map.
 */
public class BukkitObjectOutputStream extends java.io.ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object object) throws IOException {
        if (!(object instanceof java.io.Serializable) && object instanceof ConfigurationSerializable serializable) {
            return Wrapper.of(serializable);
        }
        return super.replaceObject(object);
    }
}
