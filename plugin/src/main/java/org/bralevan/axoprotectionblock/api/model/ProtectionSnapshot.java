/*
 * Record gathering one protection's identity, owner, region, block type, flags, members,
 * timestamps and active state.
 */
package org.bralevan.axoprotectionblock.api.model;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;

public record ProtectionSnapshot(
        UUID id,
        String shortId,
        String name,
        UUID ownerUuid,
        String ownerName,
        RegionSnapshot region,
        ProtectionBlockSnapshot blockType,
        Map<ProtectionFlag, Boolean> flags,
        Set<MemberSnapshot> members,
        long createdAt,
        long lastActivity,
        boolean active
) {

    public ProtectionSnapshot {
        // Null flags or members become empty collections. Otherwise Map.copyOf and Set.copyOf make
        // unmodifiable copies, which reject null keys, values or elements with
        // NullPointerException.
        flags = flags == null ? Map.of() : Map.copyOf(flags);
        members = members == null ? Set.of() : Set.copyOf(members);
    }
}
