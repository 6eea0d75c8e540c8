/*
 * Holds the outcome of one protection check: allowed or not, the flag tested, a message key, a
 * reason, and the regions that matched and those that blocked.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.List;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;

public record ProtectionCheckResult(
        boolean allowed,
        ProtectionFlag flag,
        String messageKey,
        String reason,
        List<ProtectionRegionSnapshot> matchedRegions,
        List<ProtectionRegionSnapshot> blockingRegions) {

    /**
     * Null text becomes an empty string and null lists become empty unmodifiable lists, so readers
     * never need null checks; List.copyOf rejects null elements.
     */
    public ProtectionCheckResult {
        messageKey = messageKey == null ? "" : messageKey;
        reason = reason == null ? "" : reason;
        matchedRegions = matchedRegions == null ? List.of() : List.copyOf(matchedRegions);
        blockingRegions = blockingRegions == null ? List.of() : List.copyOf(blockingRegions);
    }

    public boolean denied() {
        return !allowed;
    }
}
