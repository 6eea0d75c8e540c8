/*
 * Holds the backup settings as one immutable record, so backup work reads a single consistent set
 * of values. Its one factory copies each backup getter of ConfigManager into the matching
 * component.
 */
package org.bralevan.axoprotectionblock.backup;

import org.bralevan.axoprotectionblock.config.ConfigManager;

/**
 * Copia inmutable de la seccion "backups" del config.
 * Se lee una vez por carga/recarga para que una tarea en curso no mezcle valores de dos configs.
 */
public record ProtectionBackupConfig(
    boolean enabled,
    int maxBackupsPerProtection,
    boolean createOnClaim,
    boolean autoBackupEnabled,
    int autoBackupIntervalMinutes,
    boolean restoreBlocks,
    boolean restoreContainers,
    boolean restoreEntities,
    long maxZoneBlocks,
    int captureBlocksPerBatch,
    int restoreBlocksPerBatch,
    long ticksBetweenBatches,
    int confirmTimeoutSeconds
) {

    /**
     * This record adds no defaults or bounds of its own, so every value comes exactly as the
     * matching ConfigManager getter returns it. Call from again after a reload to get a new
     * snapshot, because instances already handed out keep the old values.
     */
    public static ProtectionBackupConfig from(ConfigManager configManager) {
        // The arguments must stay in the same order as the record components. Several neighbours
        // share a type, such as the run of booleans and the three ints, so a swap would still
        // compile but would silently mix up settings.
        return new ProtectionBackupConfig(
            configManager.backupsEnabled(),
            configManager.backupsMaxPerProtection(),
            configManager.backupsCreateOnClaim(),
            configManager.backupsAutoEnabled(),
            configManager.backupsAutoIntervalMinutes(),
            configManager.backupsRestoreBlocks(),
            configManager.backupsRestoreContainers(),
            configManager.backupsRestoreEntities(),
            configManager.backupsMaxZoneBlocks(),
            configManager.backupsCaptureBlocksPerBatch(),
            configManager.backupsRestoreBlocksPerBatch(),
            configManager.backupsTicksBetweenBatches(),
            configManager.backupsConfirmTimeoutSeconds()
        );
    }
}
