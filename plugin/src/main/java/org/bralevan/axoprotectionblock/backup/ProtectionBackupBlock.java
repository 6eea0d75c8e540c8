/*
 * Immutable record of one saved block: its position, its material and block-data strings, and its
 * tile snapshot.
 */
package org.bralevan.axoprotectionblock.backup;

public record ProtectionBackupBlock(
        int x,
        int y,
        int z,
        String material,
        String blockData,
        ProtectionTileSnapshot tile
) {
}
