package org.bralevan.axoprotectionblock.backup;

import java.util.UUID;

/**
 * Informacion ligera de un backup.
 */
public record ProtectionBackupMetadata(
        String id,
        UUID regionId,
        String regionName,
        String ownerName,
        String worldName,
        long createdAt,
        String source,
        int blockCount,
        long volume,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
) {
}
