/*
 * Holds an immutable log query in which null date bounds and a blank name mean no limit. The
 * compact constructor turns a null name into an empty one and a null type into ALL. Every copy
 * made by the with and clear methods passes through that constructor, so it keeps those defaults,
 * and hasFilters can read the fields without null checks.
 */
package org.bralevan.axoprotectionblock.log;

import java.util.UUID;

/**
 * Filtro de lectura de logs: jugador, tipo de acción y rango de fechas. Es inmutable;
 * los métodos {@code with...}/{@code clear...} devuelven una copia cambiada.
 * Las fechas son epoch millis inclusivos; null significa sin límite.
 */
public record ProtectionLogFilter(
    UUID playerUuid,
    String playerName,
    ProtectionLogFilterType type,
    Long fromEpochMillis,
    Long toEpochMillis
) {

    /**
     * The one unfiltered instance: hasFilters on it is false, and empty() returns this same object
     * on every call.
     */
    private static final ProtectionLogFilter EMPTY = new ProtectionLogFilter(null, "", ProtectionLogFilterType.ALL, null, null);

    public ProtectionLogFilter {
        playerName = playerName == null ? "" : playerName;
        type = type == null ? ProtectionLogFilterType.ALL : type;
    }

    public static ProtectionLogFilter empty() {
        return EMPTY;
    }

    public ProtectionLogFilter withPlayer(UUID playerUuid, String playerName) {
        return new ProtectionLogFilter(playerUuid, playerName, type, fromEpochMillis, toEpochMillis);
    }

    public ProtectionLogFilter clearPlayer() {
        return new ProtectionLogFilter(null, "", type, fromEpochMillis, toEpochMillis);
    }

    public ProtectionLogFilter withType(ProtectionLogFilterType type) {
        return new ProtectionLogFilter(playerUuid, playerName, type, fromEpochMillis, toEpochMillis);
    }

    public ProtectionLogFilter withDateRange(Long fromEpochMillis, Long toEpochMillis) {
        return new ProtectionLogFilter(playerUuid, playerName, type, fromEpochMillis, toEpochMillis);
    }

    public ProtectionLogFilter clearDate() {
        return new ProtectionLogFilter(playerUuid, playerName, type, null, null);
    }

    /**
     * True as soon as any one criterion narrows the query. A name made only of spaces does not
     * count, because the check uses isBlank.
     */
    public boolean hasFilters() {
        return playerUuid != null
            || !playerName.isBlank()
            || type != ProtectionLogFilterType.ALL
            || fromEpochMillis != null
            || toEpochMillis != null;
    }
}
