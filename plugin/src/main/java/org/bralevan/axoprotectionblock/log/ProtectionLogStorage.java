package org.bralevan.axoprotectionblock.log;

import java.util.List;
import java.util.UUID;

/**
 * Contrato interno de persistencia para logs de protecciones. Los registros se
 * limitan por protección con el valor indicado al añadirlos.
 */
public interface ProtectionLogStorage extends AutoCloseable {

    /**
     * After inserting, the region's oldest entries beyond maxLogsPerProtection are trimmed.
     */
    void append(ProtectionLogEntry entry, int maxLogsPerProtection);

    List<ProtectionLogEntry> loadRecent(UUID regionId, int limit, int offset);

    List<ProtectionLogEntry> loadRecent(UUID regionId, ProtectionLogFilter filter, int limit, int offset);

    String storageName();

    /**
     * Does nothing by default. Only backends holding resources override it.
     */
    @Override
    default void close() {
    }
}
