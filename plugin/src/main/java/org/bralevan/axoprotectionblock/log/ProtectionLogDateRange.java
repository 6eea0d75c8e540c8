package org.bralevan.axoprotectionblock.log;

/**
 * Rango de fechas de un filtro de logs, en epoch millis, ambos extremos incluidos.
 */
public record ProtectionLogDateRange(long fromEpochMillis, long toEpochMillis) {

    public ProtectionLogDateRange {
        if (toEpochMillis < fromEpochMillis) {
            throw new IllegalArgumentException("El final del rango es anterior al inicio");
        }
    }
}
