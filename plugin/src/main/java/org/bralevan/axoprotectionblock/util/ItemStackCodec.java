/*
 * Converts an ItemStack to and from a Base64 string through Bukkit object streams, so items can be
 * stored as text. encode turns null or air into "", and decode turns null or blank text back into
 * null. I/O and class failures are rethrown as IllegalStateException.
 */
package org.bralevan.axoprotectionblock.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemStackCodec {
    private ItemStackCodec() {
    }

    public static String encode(ItemStack itemStack) {
        if (itemStack == null || MaterialCompatibility.isAir(itemStack.getType())) {
            return "";
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BukkitObjectOutputStream objectOutputStream = new BukkitObjectOutputStream(outputStream)) {
            objectOutputStream.writeObject(itemStack);
            // Flushing before toByteArray pushes any bytes the object stream still holds into the
            // byte buffer.
            objectOutputStream.flush();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo serializar el ItemStack.", exception);
        }
    }

    public static ItemStack decode(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which is
        // not wrapped in IllegalStateException.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
                BukkitObjectInputStream objectInputStream = new BukkitObjectInputStream(inputStream)) {
            Object object = objectInputStream.readObject();
            // A stream whose object is not an ItemStack returns null instead of throwing.
            return object instanceof ItemStack ? (ItemStack) object : null;
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("No se pudo deserializar el ItemStack.", exception);
        }
    }
}
