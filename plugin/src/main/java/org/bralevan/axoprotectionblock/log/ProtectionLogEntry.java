package org.bralevan.axoprotectionblock.log;

import java.util.UUID;

/**
 * Un registro del log de una protección, tal como se guarda en la tabla de logs.
 * {@code playerUuid} es null si la acción no la hizo un jugador conocido.
 */
public record ProtectionLogEntry(
    UUID id,
    UUID regionId,
    String regionName,
    UUID playerUuid,
    String playerName,
    ProtectionLogAction action,
    long createdAt,
    String world,
    int x,
    int y,
    int z,
    String material,
    int amount,
    String details
) {
}
