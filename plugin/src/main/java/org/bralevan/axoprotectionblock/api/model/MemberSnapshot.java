/*
 * Record of one member's UUID, name, role and per-flag permissions. Its constructor turns null
 * permissions into an empty map, or otherwise an unmodifiable copy.
 */
package org.bralevan.axoprotectionblock.api.model;

import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;

public record MemberSnapshot(
        UUID uuid,
        String name,
        String role,
        Map<ProtectionFlag, Boolean> permissions
) {

    public MemberSnapshot {
        permissions = permissions == null ? Map.of() : Map.copyOf(permissions);
    }
}
