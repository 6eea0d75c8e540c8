/*
 * Record holding one backup: metadata, captured blocks and entities, and whether entities were
 * captured at all.
 */
package org.bralevan.axoprotectionblock.backup;

import java.util.Collections;
import java.util.List;

/**
 * Full immutable blueprint for a protected area.
 */
public record ProtectionBackup(
    ProtectionBackupMetadata metadata,
    List<ProtectionBackupBlock> blocks,
    List<ProtectionEntitySnapshot> entities,
    boolean entitiesCaptured
) {
  /**
   * Null lists become empty lists and other lists are wrapped in unmodifiable views, so readers
   * never need to check for null.
   */
  public ProtectionBackup {
    blocks = blocks == null ? List.of() : Collections.unmodifiableList(blocks);
    entities = entities == null ? List.of() : Collections.unmodifiableList(entities);
  }
}
