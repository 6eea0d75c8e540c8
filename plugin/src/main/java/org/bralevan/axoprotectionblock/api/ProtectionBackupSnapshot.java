/*
 * Read-only copy of a backup's metadata for API callers. It holds the region identity, owner,
 * world, source, block count, volume and the min/max bounds of the saved area.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.UUID;

import org.bralevan.axoprotectionblock.backup.ProtectionBackupMetadata;

public record ProtectionBackupSnapshot(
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
    /**
     * Copies every metadata field one to one, so the snapshot keeps no reference to the
     * ProtectionBackupMetadata object.
     */
    public static ProtectionBackupSnapshot from(ProtectionBackupMetadata metadata) {
        return new ProtectionBackupSnapshot(
                metadata.id(),
                metadata.regionId(),
                metadata.regionName(),
                metadata.ownerName(),
                metadata.worldName(),
                metadata.createdAt(),
                metadata.source(),
                metadata.blockCount(),
                metadata.volume(),
                metadata.minX(),
                metadata.minY(),
                metadata.minZ(),
                metadata.maxX(),
                metadata.maxY(),
                metadata.maxZ()
        );
    }
}
