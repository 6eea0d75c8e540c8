/*
 * Holds the network settings read from the plugin configuration: an on/off flag, this server's id,
 * and the two fixed plugin-message channel names.
 */
package org.bralevan.axoprotectionblock.network;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuración de red multi-servidor.
 */
public final class CrossServerConfig {

    public static final String DEFAULT_BUNGEE_CHANNEL = "BungeeCord";
    public static final String DEFAULT_CUSTOM_CHANNEL = "axopb:cross_server";

    private final boolean enabled;
    private final String serverId;

    public CrossServerConfig(boolean enabled, String serverId) {
        this.enabled = enabled;
        // A null or blank id becomes survival_1; any other id is trimmed, so " lobby " becomes
        // "lobby".
        this.serverId = serverId == null || serverId.isBlank() ? "survival_1" : serverId.trim();
    }

    public static CrossServerConfig fromConfig(FileConfiguration config) {
        // Without a configuration, networking is off.
        if (config == null) {
            return new CrossServerConfig(false, "survival_1");
        }

        return new CrossServerConfig(
                config.getBoolean("network.enabled", false),
                config.getString("network.server-id", "survival_1")
        );
    }

    public boolean enabled() {
        return enabled;
    }

    public String serverId() {
        return serverId;
    }

    /**
     * Both channel names are constants and are not read from the configuration.
     */
    public String bungeeChannel() {
        return DEFAULT_BUNGEE_CHANNEL;
    }

    public String customChannel() {
        return DEFAULT_CUSTOM_CHANNEL;
    }
}
