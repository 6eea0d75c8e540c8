/*
 * An immutable outcome of a flag check: the decision, the flag checked, a message key for denials,
 * a diagnostic reason, all matched regions, and the subset that blocked. The compact constructor
 * turns null strings and lists into empty ones and copies both lists, so later changes to a
 * caller's list cannot change the result.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;

public record FlagCheckResult(
        boolean allowed,
        ProtectionFlag flag,
        String messageKey,
        String reason,
        List<ProtectionRegion> matchedRegions,
        List<ProtectionRegion> blockingRegions
) {

    public FlagCheckResult {
        messageKey = messageKey == null ? "" : messageKey;
        reason = reason == null ? "" : reason;
        // `List.copyOf` rejects null elements, so neither region list may contain null.
        matchedRegions = matchedRegions == null ? List.of() : List.copyOf(matchedRegions);
        blockingRegions = blockingRegions == null ? List.of() : List.copyOf(blockingRegions);
    }

    /**
     * An allow result always has an empty message key and no blocking regions.
     */
    public static FlagCheckResult allow(ProtectionFlag flag, String reason, List<ProtectionRegion> matchedRegions) {
        return new FlagCheckResult(true, flag, "", reason, matchedRegions, List.of());
    }

    public static FlagCheckResult deny(ProtectionFlag flag,
                                       String messageKey,
                                       String reason,
                                       List<ProtectionRegion> matchedRegions,
                                       List<ProtectionRegion> blockingRegions) {
        return new FlagCheckResult(false, flag, messageKey, reason, matchedRegions, blockingRegions);
    }

    public boolean denied() {
        return !allowed;
    }

    /**
     * Returns the first matched region in the order the caller supplied, or null when none
     * matched.
     */
    public ProtectionRegion primaryRegion() {
        return matchedRegions.isEmpty() ? null : matchedRegions.get(0);
    }

    public ProtectionRegion blockingRegion() {
        return blockingRegions.isEmpty() ? null : blockingRegions.get(0);
    }

    /**
     * Insertion order is kept. `flag` is always present (empty when the flag is null). `region`
     * and `owner` are added only when a blocking region exists, taken from the first one.
     */
    public Map<String, String> placeholders() {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("flag", flag == null ? "" : flag.name());
        ProtectionRegion region = blockingRegion();
        if (region != null) {
            placeholders.put("region", region.getName());
            placeholders.put("owner", region.getOwnerName());
        }
        return placeholders;
    }
}
