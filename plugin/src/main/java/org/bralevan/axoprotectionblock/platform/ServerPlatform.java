/*
 * Treats the server as PatchBukkit when its implementation class name starts with org.patchbukkit,
 * or when its reported name contains pumpkin or patchbukkit, compared in lower case. A null server
 * counts as BUKKIT. Every support flag is true for every constant except PUMPKIN_PATCHBUKKIT.
 */
package org.bralevan.axoprotectionblock.platform;

import java.util.Locale;

import org.bukkit.Server;

/** Detects whether the server runs on Pumpkin/PatchBukkit and which features it supports. */
public enum ServerPlatform {
    BUKKIT,
    PUMPKIN_PATCHBUKKIT;

    public static ServerPlatform detect(Server server) {
        if (server == null) {
            return BUKKIT;
        }
        String implementation = server.getClass().getName().toLowerCase(Locale.ROOT);
        // String.valueOf turns a null name into the text "null" instead of throwing.
        String brand = String.valueOf(server.getName()).toLowerCase(Locale.ROOT);
        return implementation.startsWith("org.patchbukkit.")
                || brand.contains("pumpkin")
                || brand.contains("patchbukkit")
                ? PUMPKIN_PATCHBUKKIT
                : BUKKIT;
    }

    public boolean supportsPaperExtensions() {
        return this != PUMPKIN_PATCHBUKKIT;
    }

    public boolean supportsRecipePersistence() {
        return this != PUMPKIN_PATCHBUKKIT;
    }

    public boolean supportsCustomInventories() {
        return this != PUMPKIN_PATCHBUKKIT;
    }
}
