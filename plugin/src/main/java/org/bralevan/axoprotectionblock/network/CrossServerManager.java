/*
 * Sends a player to another server in the proxy network and places them at a saved location when
 * they arrive. requestCrossServerTeleport teleports directly when the target id is this server's
 * own id. Otherwise it sends a forwarded PendingTeleport record on the custom channel, then a
 * Connect request. On the receiving server, onPluginMessageReceived decodes that record into a
 * PendingCrossServerTp keyed by player UUID, and onPlayerJoin takes the record out and teleports
 * the player if it is still fresh. start re-reads config and registers channels. reload runs
 * shutdown then start, which drops every pending record.
 */
package org.bralevan.axoprotectionblock.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TeleportUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class CrossServerManager implements PluginMessageListener, Listener {

    /**
     * Measured from when the record was received on this server, not from when the origin sent it.
     * A join 60,000 ms later still teleports; one 60,001 ms later does not, because the check is
     * strictly greater than.
     */
    private static final long PENDING_TP_TIMEOUT_MILLIS = 60_000L;

    private final AxoProtectionBlock plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Not final because start replaces it on every call. The constructor loads it too, so config()
     * and currentServerId() work before start runs.
     */
    private CrossServerConfig config;

    /**
     * A concurrent map, because entries are added from the plugin-message callback and removed
     * from the join handler. A second record for the same UUID replaces the first.
     */
    private final Map<UUID, PendingCrossServerTp> pendingTeleports = new ConcurrentHashMap<>();

    /**
     * Immutable snapshot of a destination. createdAt is compared against PENDING_TP_TIMEOUT_MILLIS
     * when the player joins.
     */
    public static final class PendingCrossServerTp {
        private final UUID playerUuid;
        private final String targetWorld;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final long createdAt;

        public PendingCrossServerTp(UUID playerUuid, String targetWorld, double x, double y, double z, float yaw, float pitch, long createdAt) {
            this.playerUuid = playerUuid;
            this.targetWorld = targetWorld;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.createdAt = createdAt;
        }

        public UUID getPlayerUuid() { return playerUuid; }
        public String getTargetWorld() { return targetWorld; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public long getCreatedAt() { return createdAt; }
    }

    public CrossServerManager(
            AxoProtectionBlock plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
        this.config = CrossServerConfig.fromConfig(configManager.config());
    }

    /**
     * Channels and the join listener are registered only when enabled. Handlers that are still
     * registered from an earlier start check enabled themselves and return early.
     */
    public void start() {
        this.config = CrossServerConfig.fromConfig(configManager.config());
        if (!config.enabled()) {
            return;
        }
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, config.bungeeChannel());
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, config.customChannel());
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, config.customChannel(), this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void reload() {
        shutdown();
        start();
    }

    /**
     * Unregistering with only the plugin argument removes every channel this plugin holds.
     * Clearing the map means players who arrive after a reload are not moved.
     */
    public void shutdown() {
        try {
            Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin);
            Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin);
        } catch (Exception ignored) {}
        pendingTeleports.clear();
    }

    public CrossServerConfig config() {
        return config;
    }

    public String currentServerId() {
        return config.serverId();
    }

    /**
     * Returns true once both messages are handed off, not when the player arrives, because send
     * errors are caught inside the helpers. Returns false for null input or a missing local world.
     */
    public boolean requestCrossServerTeleport(Player player, String targetServerId, RegionLocation location) {
        if (player == null || targetServerId == null || location == null) {
            return false;
        }

        // The comparison ignores case, so "Lobby" and "lobby" both count as this server and no
        // messages are sent.
        if (targetServerId.equalsIgnoreCase(config.serverId())) {
            World world = Bukkit.getWorld(location.getWorld());
            if (world != null) {
                Location loc = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                org.bralevan.axoprotectionblock.util.TeleportUtil.teleport(player, loc);
                return true;
            }
            return false;
        }

        PendingCrossServerTp pending = new PendingCrossServerTp(
                player.getUniqueId(),
                location.getWorld(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                System.currentTimeMillis()
        );

        // The record is sent first, while the player is still connected here to carry it; the
        // Connect request then moves them away.
        sendCrossServerPayload(player, targetServerId, pending);
        sendBungeeConnect(player, targetServerId);
        return true;
    }

    /**
     * Two writeUTF strings, each with a 2-byte length prefix, sent through the player's connection
     * on the configured bungee channel.
     */
    public void sendBungeeConnect(Player player, String targetServer) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeUTF("Connect");
            out.writeUTF(targetServer);

            player.sendPluginMessage(plugin, config.bungeeChannel(), b.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error al enviar mensaje BungeeConnect: " + e.getMessage());
        }
    }

    /**
     * The inner record holds the subchannel, UUID string and world name, then 32 bytes of numbers:
     * three 8-byte doubles and two 4-byte floats. The outer envelope adds the target id and the
     * inner length as a 4-byte int, so a reader can slice the inner bytes back out.
     */
    private void sendCrossServerPayload(Player player, String targetServer, PendingCrossServerTp pending) {
        try {
            ByteArrayOutputStream innerB = new ByteArrayOutputStream();
            DataOutputStream innerOut = new DataOutputStream(innerB);
            innerOut.writeUTF("PendingTeleport");
            innerOut.writeUTF(player.getUniqueId().toString());
            innerOut.writeUTF(pending.getTargetWorld());
            innerOut.writeDouble(pending.getX());
            innerOut.writeDouble(pending.getY());
            innerOut.writeDouble(pending.getZ());
            innerOut.writeFloat(pending.getYaw());
            innerOut.writeFloat(pending.getPitch());

            byte[] innerPayload = innerB.toByteArray();

            ByteArrayOutputStream outerB = new ByteArrayOutputStream();
            DataOutputStream outerOut = new DataOutputStream(outerB);
            outerOut.writeUTF("ForwardToServer");
            outerOut.writeUTF(targetServer);
            outerOut.writeInt(innerPayload.length);
            outerOut.write(innerPayload);

            player.sendPluginMessage(plugin, config.customChannel(), outerB.toByteArray());
        } catch (Exception ignored) {}
    }

    /**
     * Reads the inner record layout directly, starting at its subchannel, in the field order
     * sendCrossServerPayload writes it. Other subchannels are ignored, and the channel argument is
     * not checked.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!config.enabled() || message == null || message.length == 0) {
            return;
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String subchannel = in.readUTF();
            if ("PendingTeleport".equalsIgnoreCase(subchannel)) {
                UUID uuid = UUID.fromString(in.readUTF());
                String worldName = in.readUTF();
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                float yaw = in.readFloat();
                float pitch = in.readFloat();

                // createdAt is set to the local receive time, so the timeout window opens on
                // arrival.
                PendingCrossServerTp pending = new PendingCrossServerTp(
                        uuid,
                        worldName,
                        x,
                        y,
                        z,
                        yaw,
                        pitch,
                        System.currentTimeMillis()
                );
                // The entry leaves the map only when that player joins or on shutdown.
                pendingTeleports.put(uuid, pending);
            }
        } catch (Exception e) {
            // A truncated buffer or a bad UUID string ends here with a warning, and nothing is
            // stored.
            plugin.getLogger().warning("Error procesando mensaje cross-server: " + e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!config.enabled()) {
            return;
        }

        Player player = event.getPlayer();
        // remove makes each record one-shot, so a stale record is discarded here as well as a
        // fresh one being used.
        PendingCrossServerTp pending = pendingTeleports.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }

        if (System.currentTimeMillis() - pending.getCreatedAt() > PENDING_TP_TIMEOUT_MILLIS) {
            return;
        }

        // Deferred through the scheduler adapter for this player with a delay of 10, so the
        // teleport runs after join handling instead of inside it.
        schedulerAdapter.runDelayedAtEntity(player, () -> {
            World world = Bukkit.getWorld(pending.getTargetWorld());
            // When the named world is not loaded, the first loaded world is used with the same
            // coordinates.
            if (world == null && !Bukkit.getWorlds().isEmpty()) {
                world = Bukkit.getWorlds().get(0);
            }
            if (world != null) {
                Location destination = new Location(
                        world,
                        pending.getX(),
                        pending.getY(),
                        pending.getZ(),
                        pending.getYaw(),
                        pending.getPitch()
                );
                org.bralevan.axoprotectionblock.util.TeleportUtil.teleport(player, destination);
                // The server placeholder is this server's id, meaning the destination.
                messagesManager.send(player, "cross-server-teleported", Map.of("server", config.serverId()));
            }
        }, 10L);
    }
}
