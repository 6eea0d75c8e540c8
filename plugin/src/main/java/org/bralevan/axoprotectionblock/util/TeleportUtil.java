package org.bralevan.axoprotectionblock.util;

import java.util.concurrent.CompletableFuture;

import org.bralevan.axoprotectionblock.platform.ServerPlatform;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Teleports players in the way the platform allows: asynchronously where the Paper API
 * offers it (required on Folia), directly on Pumpkin/PatchBukkit.
 * The future completes with whether the teleport took place.
 */
public final class TeleportUtil {
    private TeleportUtil() {
    }

    public static CompletableFuture<Boolean> teleport(Player player, Location location) {
        return teleport(player, location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public static CompletableFuture<Boolean> teleport(Player player, Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (player == null || location == null || location.getWorld() == null) {
            return CompletableFuture.completedFuture(false);
        }
        PlayerTeleportEvent.TeleportCause teleportCause = cause == null ? PlayerTeleportEvent.TeleportCause.PLUGIN : cause;
        try {
            if (ServerPlatform.detect(player.getServer()).supportsPaperExtensions()) {
                return player.teleportAsync(location, teleportCause)
                        .exceptionally(throwable -> false);
            }
            return CompletableFuture.completedFuture(player.teleport(location, teleportCause));
        } catch (RuntimeException exception) {
            return CompletableFuture.completedFuture(false);
        }
    }
}
