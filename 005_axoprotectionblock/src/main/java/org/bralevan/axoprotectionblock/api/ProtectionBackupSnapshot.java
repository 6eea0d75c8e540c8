package org.bralevan.axoprotectionblock.api;

import java.util.UUID;

/**
 * Lightweight metadata for a stored region backup.
 *
 * @param id backup id
 * @param regionId source region UUID
 * @param regionName source region name when the backup was created
 * @param ownerName source owner name when the backup was created
 * @param worldName backup world name
 * @param createdAt creation timestamp
 * @param source backup source
 * @param blockCount stored block count
 * @param volume backup region volume
 * @param minX minimum X coordinate
 * @param minY minimum Y coordinate
 * @param minZ minimum Z coordinate
 * @param maxX maximum X coordinate
 * @param maxY maximum Y coordinate
 * @param maxZ maximum Z coordinate
 */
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
        int maxZ) {
}
